/*
 * A cancellation subtype that SimilarityScorer catches on its own and turns into a -1 score.
 */
package norterex;

final class BudgetExceededException extends CancelledException {}
