/*
 * Exception for a rejected join notification reply; the code is also the message.
 */
package de.alralio.application.notifications.joinreply

class JoinNotificationReplyRejected(val code: String) :
    RuntimeException(code)
