// Stand-in for the Paper API type org.bukkit.persistence.PersistentDataType: only the members this project calls.
package org.bukkit.persistence;

/** The kind of a value kept in a {@link PersistentDataContainer}: the class stored and the class handed out. */
public interface PersistentDataType<P, C> {
	PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
	PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
	PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

	Class<P> getPrimitiveType();

	Class<C> getComplexType();

	/** A kind whose stored and handed-out classes are the same. */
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
	}
}
