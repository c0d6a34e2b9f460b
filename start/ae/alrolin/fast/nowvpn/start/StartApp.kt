// The README's start: the app's launcher activity run under Robolectric against the local
// stand-ins of its servers, printing what the home screen shows.
package ae.alrolin.fast.nowvpn.start

import ae.alrolin.fast.nowvpn.database.VPNDB
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val home = Host.start()
        // The result is ignored: after at most 10 s the screen is printed as it stands.
        Host.settle { VPNDB.instance.vpnDao().getListCountry().isNotEmpty() && Host.screen(home).contains("127.0.0.1") }
        println(Host.screen(home))
        println("Countries: " + VPNDB.instance.vpnDao().getListCountry().joinToString { "${it.code} ${it.name}" })
        Host.stop()
    }
}

fun main() {
    // Runs the test outside a Gradle test task and exits with 1 on any failure.
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
