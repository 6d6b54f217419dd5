/*
 * Integer sum as a function value; overflow wraps, so Int.MAX_VALUE plus 1 gives Int.MIN_VALUE.
 */
package fr.dalvevio.bureau

/** La somme de deux entiers. */
internal object Addition : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
