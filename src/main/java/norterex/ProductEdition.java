/*
 * Two product editions, and only FULL reports itself as the full edition.
 */
package norterex;

enum ProductEdition implements Product {
	FULL, OTHER;

	@Override
	public boolean isFullEdition() {
		return this == FULL;
	}
}
