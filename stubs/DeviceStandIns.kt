// Stand-ins for the device parts Robolectric has none of: the Android Keystore, the microphone, and
// the speaker and audio decoder. Tests and the launcher call DeviceStandIns.install() before MainActivity starts.
package se.sydavex.tmtl.stubs

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object DeviceStandIns {
    /** What the microphone hears after its first quiet moments: this jyutping spoken at [VOICE_HZ], again and again. */
    @Volatile var microphoneJyutping = "nei5 hou2"
    const val VOICE_HZ = 150.0
    /** Longer than the calibration the app records when it opens the microphone. */
    const val QUIET_SECONDS = 1.5
    const val PAUSE_SECONDS = 0.6

    fun install() {
        // The keystore is one per JVM, like a device's: it keeps its keys for the app's encrypted preferences.
        if (Security.getProvider(KEYSTORE) == null) Security.addProvider(KeystoreProvider())
        // Robolectric asks for the source on every read, so each AudioRecord keeps its own stream.
        val microphones = Collections.synchronizedMap(WeakHashMap<AudioRecord, Microphone>())
        ShadowAudioRecord.setSourceProvider { record -> microphones.getOrPut(record) { Microphone(record.sampleRate, record.audioFormat) } }
        ShadowMediaPlayer.setMediaInfoProvider { source -> ShadowMediaPlayer.MediaInfo(durationMs(source), 0) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES) { input, output -> output.put(input) })
    }

    private const val KEYSTORE = "AndroidKeyStore"
    private const val BUFFER_BYTES = 16 * 1024

    /** A WAV file plays for as long as its samples last; other sources for a second. */
    private fun durationMs(source: DataSource): Int {
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        return runCatching { StandInAudio.readWav(File(path).readBytes())?.durationMs }.getOrNull()?.coerceAtLeast(1) ?: 1000
    }

    /** The Android Keystore: AES keys made on request and held in memory under their alias. */
    private class KeystoreProvider : Provider(KEYSTORE, "1.0", "Stand-in for the device's Android Keystore") {
        private val secretKeys = ConcurrentHashMap<String, SecretKey>()

        init {
            putService(object : Service(this, "KeyStore", KEYSTORE, InMemoryKeyStore::class.java.name, null, null) {
                override fun newInstance(parameter: Any?) = InMemoryKeyStore(secretKeys)
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
                override fun newInstance(parameter: Any?) = AesKeyGenerator(secretKeys)
            })
        }
    }

    private class InMemoryKeyStore(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) = keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw KeyStoreException("Only secret keys are kept")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("Only secret keys are kept")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw IOException("The keystore cannot be exported")
    }

    private class AesKeyGenerator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keySize: Int, random: SecureRandom?) {
            bits = keySize
        }
        // The KeyGenParameterSpec is read by reflection: this provider outlives the sandbox class loader that made it.
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            bits = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 256
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES").also { key -> alias?.let { keys[it] = key } }
    }

    /**
     * The microphone of one AudioRecord: quiet with a faint hiss for [QUIET_SECONDS], then the
     * phrase and a pause, over and over, delivered no faster than real time as a microphone does.
     */
    private class Microphone(private val rate: Int, private val encoding: Int) : ShadowAudioRecord.AudioRecordSource {
        private var position = 0L
        private var startNanos = 0L
        private var noise = 0x2545F491
        private val phase = DoubleArray(1)
        private val jyutping = microphoneJyutping
        private val quiet = (QUIET_SECONDS * rate).toLong()
        private val speech = (StandInAudio.speechSeconds(jyutping) * rate).toLong()
        private val cycle = speech + (PAUSE_SECONDS * rate).toLong()

        private fun next(): Float {
            noise = noise * 1103515245 + 12345
            val hiss = ((noise ushr 8) and 0xFFFF) / 32768f - 1f
            val index = position++ - quiet
            val voice = if (index >= 0 && index % cycle < speech) StandInAudio.speechSample(jyutping, VOICE_HZ, (index % cycle).toInt(), rate, phase) else 0f
            return voice + hiss * 0.002f
        }

        private fun pace(samples: Int) {
            if (startNanos == 0L) startNanos = System.nanoTime()
            val due = startNanos + (position + samples) * 1_000_000_000L / rate
            val wait = due - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        }

        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            pace(size)
            for (i in 0 until size) data[offset + i] = (next() * 32767).toInt().toShort()
            return size
        }

        override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
            pace(size)
            for (i in 0 until size) data[offset + i] = next()
            return size
        }

        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
            readInDirectBuffer(ByteBuffer.wrap(data, offset, size).slice(), size, blocking)

        override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
            val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val float = encoding == AudioFormat.ENCODING_PCM_FLOAT
            val samples = size / if (float) 4 else 2
            pace(samples)
            repeat(samples) { if (float) out.putFloat(next()) else out.putShort((next() * 32767).toInt().toShort()) }
            return samples * if (float) 4 else 2
        }
    }
}

/**
 * The device's audio decoder front end for the WAV files the app analyses (its own takes): the
 * file's PCM as one raw audio track, which the raw decoder [DeviceStandIns.install] adds passes on.
 * Registered as a shadow in robolectric.properties (`shadows=se.sydavex.tmtl.stubs.StandInMediaExtractor`).
 */
@Implements(MediaExtractor::class)
class StandInMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        val key = "$path:${file.lastModified()}:${file.length()}"
        if (file.isFile && registered.add(key)) StandInAudio.readWav(file.readBytes())?.let { pcm ->
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, pcm.rate, pcm.channels)
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.bytes)
        }
        super.setDataSource(path)
    }

    companion object {
        private val registered = mutableSetOf<String>()

        @JvmStatic
        @Resetter
        fun forgetFiles() {
            registered.clear()
            ShadowMediaExtractor.reset()
        }
    }
}
