package norterex;

/**
 * Two sequences of symbols from {@code 0} to {@code getAlphabetSize() - 1}.
 */
interface SequencePair {
	int getAlphabetSize();

	int getA(int index);

	int getB(int index);

	int getLengthA();

	int getLengthB();

	boolean isEqual(int indexA, int indexB);
}
