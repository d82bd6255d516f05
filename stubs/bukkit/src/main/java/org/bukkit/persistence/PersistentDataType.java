// Stand-in for the Bukkit API, written for this project.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    /**
     * This stub defines only BYTE; Bukkit also defines types such as INTEGER and STRING.
     */
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public Class<P> getComplexType() {
            return primitiveType;
        }

        @Override
        public P toPrimitive(P complex) {
            return complex;
        }

        @Override
        public P fromPrimitive(P primitive) {
            return primitive;
        }
    }
}
