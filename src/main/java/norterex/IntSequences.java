/*
 * A SequencePair over two int arrays, with the alphabet size passed in by the caller.
 * SimilarityScorer fills both arrays with indices from one shared Alphabet. Lengths are the array
 * lengths, and an out-of-range index throws from plain array access.
 */
package norterex;

class IntSequences implements SequencePair {
  
  final int alphabetSize;
  final int[] seqA;
  final int[] seqB;
  
  IntSequences(final int alphabetSize, final int[] seqA, final int[] seqB) {
    this.alphabetSize = alphabetSize;
    this.seqA = seqA;
    this.seqB = seqB;
  }
  
  @Override
  public int getAlphabetSize() {
    return this.alphabetSize;
  }
  
  @Override
  public int getA(final int index) {
    return this.seqA[index];
  }
  
  @Override
  public int getB(final int index) {
    return this.seqB[index];
  }
  
  @Override
  public int getLengthA() {
    return this.seqA.length;
  }
  
  @Override
  public int getLengthB() {
    return this.seqB.length;
  }
  
  /**
   * Plain int equality works here only because both arrays hold indices from the same alphabet.
   */
  @Override
  public boolean isEqual(final int indexA, final int indexB) {
    return this.seqA[indexA] == this.seqB[indexB];
  }
  
}
