/*
 * Stand-in for the central service, written from the plug-in's centralclient/ calls: a call the
 * stand-in refuses, with the HTTP status it answers (400 malformed, 401 bad signature, 404 unknown
 * installation or endpoint, 405 wrong method, 409 key conflict).
 */
package de.alralio.stubs.central;

final class Refusal extends RuntimeException {
    final int status;

    Refusal(int status, String reason) {
        super(reason, null, false, false);
        this.status = status;
    }
}
