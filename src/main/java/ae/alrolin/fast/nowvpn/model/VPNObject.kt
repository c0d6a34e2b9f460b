/*
 * Holds one VPN server as a Room row (address, metrics, country, a Base64 OpenVPN config and
 * optional credentials) and turns that config into a VpnProfile on demand. importToVpnProfile
 * stores a callback and either hands back the cached profile or starts doImport. doImport decodes
 * and parses the config on a background thread, checks referenced files through embedFiles and
 * applies credentials. On the UI thread it then copies the server details onto the profile and
 * invokes the stored callback. The isImporting flag stops overlapping parses, and a later call
 * only replaces the callback.
 */
package ae.alrolin.fast.nowvpn.model

import ae.alrolin.fast.nowvpn.helper.LogUtils

import android.util.Base64

import androidx.room.Entity
import androidx.room.PrimaryKey

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.fragments.Utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Room maps the class to the vpn table with HostName as primary key, so each stored server needs a
 * distinct host name.
 */
@Entity(tableName = "vpn")
class VPNObject {
    //Fields
    @PrimaryKey var HostName: String = ""
    var IP: String? = null
    var Ping: String? = null
    var Speed: String? = null
    var CountryLong: String? = null
    var CountryShort: String? = null
    var OpenVPN_ConfigData_Base64: String? = null
      var Name: String? = null
    var DateCreated: String? = null
    var Score: String? = null
    @Transient
    var vpnProfile: VpnProfile? = null
var CountryId: Int = 0
    @Transient
    private var listener: ((VpnProfile?) -> Unit)? = null
    @Transient
    private var isImporting: Boolean = false
    var userName: String? = null
    var password: String? = null
    var isUsingPassword: Boolean = false
    /**
     * Decoded config text; doImport decodes the Base64 field only while this is empty, so a filled
     * value is reused as is.
     */
    var profile: String = ""
    var isFav: Boolean = false

    /**
     * Missing or non-numeric scores give 0, e.g. "12a" fails toInt and returns 0.
     */
    fun getScoreInt(): Int {
        if (Score == null) {
            return 0
        }
        try {
            return if (Score.isNullOrEmpty()) 0 else Score!!.toInt()
        } catch (ex: Exception) {
            return 0
        }

    }

    /**
     * Same rule as the score: null, empty or unparsable speed gives 0.
     */
    fun getSpeedLong(): Long {
        if (Speed == null) {
            return 0
        }
        try {
            return if (Speed.isNullOrEmpty()) 0 else Speed!!.toLong()
        } catch (ex: Exception) {
            return 0
        }

    }

    /**
     * Unlike score and speed, a missing or unparsable ping gives 1000 rather than 0.
     */
    fun getPingInt(): Int {
        try {
            return Ping!!.toInt()
        } catch (ex: Exception) {
            return 1000
        }

    }


    /**
     * With a cached profile the callback runs at once on the caller's thread; otherwise it runs
     * later on the UI thread, possibly with null.
     */
    fun importToVpnProfile(listener: (VpnProfile?) -> Unit) {
        this.listener = listener
        if (this.vpnProfile != null) {
            listener(this.vpnProfile!!)
            return
        }
        doImport()
    }

    private fun doImport() {
        // A call during a running import only swaps the listener, so the earlier caller is never
        // called back.
        if (this.isImporting) {
            return
        }
        this.isImporting = true
        doAsync {
            val cp = ConfigParser()

            try {
                if (profile.length == 0) {
                    if (OpenVPN_ConfigData_Base64 == null) {
                        profile = ""
                    }
                    // A missing config decodes to an empty one.
                    val data = Base64.decode(OpenVPN_ConfigData_Base64 ?: "", Base64.DEFAULT)
                    try {
                        profile = String(data, Charset.forName("UTF-8"))
                    } catch (unsupported: UnsupportedEncodingException) {
                        profile = ""
                    }

                }

                // On IOException, ConfigParseError and bad Base64 the listener still runs, possibly
                // with a null profile.
                cp.parseConfig(profile)
                this@VPNObject.vpnProfile = cp.convertProfile()

                // Runs only when conversion produced a profile.
                this@VPNObject.vpnProfile?.let { this@VPNObject.embedFiles(cp, it) }

                if (isUsingPassword) {
                    this@VPNObject.vpnProfile?.mPassword = password
                    this@VPNObject.vpnProfile?.mUsername = userName
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ConfigParser.ConfigParseError) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            // Cleared before the UI step is posted, so if the profile is still null a call made in
            // between starts a fresh import.
            this@VPNObject.isImporting = false
            // These server fields overwrite whatever the parsed config set for address, country
            // and name.
            uiThread {
                this@VPNObject.vpnProfile?.mIPv4Address = IP
                this@VPNObject.vpnProfile?.mCountryName = CountryLong
                this@VPNObject.vpnProfile?.mCountryCode = CountryShort
                this@VPNObject.vpnProfile?.mHostName = HostName
                this@VPNObject.vpnProfile?.mName = CountryLong
                this@VPNObject.listener?.invoke(this@VPNObject.vpnProfile)
            }
        }
    }

    /**
     * Each file reference is replaced by embedFile's result; only the CRL entry becomes null when
     * not already embedded.
     */
    fun embedFiles(cp: ConfigParser, profile: VpnProfile) {
        profile.mCaFilename = embedFile(profile.mCaFilename, Utils.FileType.CA_CERTIFICATE, false)
        profile.mClientCertFilename = embedFile(profile.mClientCertFilename, Utils.FileType.CLIENT_CERTIFICATE, false)
        profile.mClientKeyFilename = embedFile(profile.mClientKeyFilename, Utils.FileType.KEYFILE, false)
        profile.mTLSAuthFilename = embedFile(profile.mTLSAuthFilename, Utils.FileType.TLS_AUTH_FILE, false)
        profile.mPKCS12Filename = embedFile(profile.mPKCS12Filename, Utils.FileType.PKCS12, false)
        profile.mCrlFilename = embedFile(profile.mCrlFilename, Utils.FileType.CRL_FILE, true)
    }

    /**
     * Reads no file: null stays null, an embedded name is returned unchanged, and any other name
     * is returned or, for the flag, dropped to null.
     */
    private fun embedFile(filename: String?, type: Utils.FileType, onlyFindFileAndNullonNotFound: Boolean): String? {

        if (filename == null) {
            LogUtils.d("startImportTask", "File name null")
            // Ignore null filenames
            return null
        }
        // Already embedded, nothing to do
        if (VpnProfile.isEmbedded(filename)) {
            LogUtils.d("startImportTask", "File name:" + filename)
            return filename
        }

        if (onlyFindFileAndNullonNotFound) {
            return null
        } else {
            return filename
        }


    }

    /**
     * Reads a whole file up to 2 * 1048576 = 2,097,152 bytes and throws IOException for anything
     * larger.
     */
    @Throws(IOException::class)
    private fun readBytesFromFile(file: File?): ByteArray {
        var offset = 0
        var text: ByteArray

        val ins = FileInputStream(file!!)
        var read: Int = -1
        val length = file.length()

        if (length > 2 * 1048576) {
            throw IOException("File size of file to import too large.")
        }

        text = ByteArray(length.toInt())
        if (length > 0) {
            read = ins.read(text, 0,  length.toInt())
        }
        // read may return fewer bytes than asked, so it loops until the buffer is full or read
        // returns -1; an empty file skips reading.
        while (offset < text.size && read >= 0) {
            offset += read
            read = ins.read(text, offset, text.size - offset)
        }
        ins.close()
        return text
    }

    /**
     * Returns null when the file cannot be read.
     */
    private fun readFileContent(possibleFile: File?, base64encode: Boolean): String? {
        var filedata: ByteArray
        try {
            filedata = readBytesFromFile(possibleFile)
        } catch (e: IOException) {

            return null
        }

        val data: String
        if (base64encode) {
            data = Base64.encodeToString(filedata, Base64.DEFAULT)

        } else {
            data = String(filedata)
        }
        // For a file ca.crt containing abc without encoding, this gives
        // "[[NAME]]ca.crt[[INLINE]]abc".
        return "[[NAME]]" + possibleFile!!.name + "[[INLINE]]" + data
    }

}
