/*
 * A callback with no parameters that does nothing when invoked.
 */
package ae.alrolin.fast.nowvpn

object VipUpdatedNoOpAction: (() -> Unit) {
    override fun invoke() {
        // Do nothing
    }
}
