/*
 * Runs a mandatory app-update screen: it shows the version strings and notes passed in the
 * launching intent, downloads the APK from the intent's URL into the app's external downloads
 * folder, then opens the system installer through a FileProvider URI. The download runs on an IO
 * coroutine and switches to the main dispatcher with withContext for every UI change.
 * startInternalDownload sets destinationFile before the coroutine starts, and the install button
 * depends on that value. Back presses show a toast instead of leaving, and onDestroy cancels the
 * job kept in downloadJob.
 */
package com.miveto.com

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateActivity : AppCompatActivity() {

    private lateinit var tvCurrentVersion: TextView
    private lateinit var tvNewVersion: TextView
    private lateinit var tvNotes: TextView
    lateinit var tvProgressText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var layoutProgress: LinearLayout
    lateinit var btnDownload: MaterialButton
    lateinit var btnInstall: MaterialButton
    
    /**
     * Empty when the intent carries no APK_URL, and startInternalDownload refuses to start on a
     * blank value.
     */
    var apkUrl: String = ""
    /**
     * Assigned as soon as a download starts, so it can point at a partly written file; installApk
     * checks that the file exists before using it.
     */
    private var destinationFile: File? = null
    /**
     * Kept so onDestroy can cancel the download, because the coroutine runs in its own scope and
     * not in the activity's lifecycle scope.
     */
    private var downloadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        // Bloquear el botón atrás: la actualización es obligatoria
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Toast.makeText(this@UpdateActivity, "La actualización es obligatoria para continuar.", Toast.LENGTH_SHORT).show()
            }
        })

        tvCurrentVersion = findViewById(R.id.tvCurrentVersion)
        tvNewVersion = findViewById(R.id.tvNewVersion)
        tvNotes = findViewById(R.id.tvNotes)
        tvProgressText = findViewById(R.id.tvProgressText)
        progressBar = findViewById(R.id.progressBar)
        layoutProgress = findViewById(R.id.layoutProgress)
        btnDownload = findViewById(R.id.btnDownload)
        btnInstall = findViewById(R.id.btnInstall)

        // Missing extras fall back to empty strings, so the text views show blank text instead of
        // failing.
        apkUrl = intent.getStringExtra("APK_URL") ?: ""
        val newVer = intent.getStringExtra("NEW_VERSION") ?: ""
        val notes = intent.getStringExtra("NOTES") ?: ""
        val currentVer = intent.getStringExtra("CURRENT_VERSION") ?: ""

        tvCurrentVersion.text = currentVer
        tvNewVersion.text = newVer
        tvNotes.text = notes

        // Botón de descarga dentro de la App
        btnDownload.setOnClickListener {
            startInternalDownload()
        }

        // Botón para lanzar el instalador
        btnInstall.setOnClickListener {
            // Does nothing until a download has been started, because destinationFile is still
            // null before then.
            destinationFile?.let { installApk(it) }
        }
    }

    private fun startInternalDownload() {
        if (apkUrl.isBlank()) {
            Toast.makeText(this, "URL de descarga inválida.", Toast.LENGTH_SHORT).show()
            return
        }

        // Hiding the download button stops a second download from starting while this one runs;
        // the failure path shows it again.
        btnDownload.visibility = View.GONE
        layoutProgress.visibility = View.VISIBLE
        progressBar.progress = 0
        tvProgressText.text = "Conectando... 0%"

        // Guardar en el directorio de archivos externos propio de la aplicación
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "firego_update.apk")
        destinationFile = file

        downloadJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Removes any copy left by an earlier attempt before writing.
                if (file.exists()) {
                    file.delete()
                }

                // Seguir redirecciones manualmente (máx 6 conexiones), resolviendo
                // ubicaciones relativas contra la URL actual.
                var currentUrl = apkUrl
                var connection: HttpURLConnection? = null
                val maxRedirects = 6
                // Each pass opens one connection, and a 3xx response with a Location header sends
                // the next pass to that target. If every pass is a redirect, the last connection
                // opened is the one judged by the status check below.
                for (redirect in 0 until maxRedirects) {
                    val url = URL(currentUrl)
                    val conn = url.openConnection() as HttpURLConnection
                    connection = conn
                    conn.connectTimeout = 30000
                    conn.readTimeout = 30000
                    conn.instanceFollowRedirects = true
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                    conn.connect()

                    val code = conn.responseCode
                    val isRedirect = code in 300..399
                    if (!isRedirect) break
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (location.isNullOrBlank()) break
                    // Locations that start with http are used as given; anything else, for example
                    // /files/a.apk, is resolved against the URL that returned it.
                    currentUrl = if (location.startsWith("http")) location else URL(url, location).toString()
                }

                // Zero stands for no connection at all, and the range check below rejects it.
                val responseCode = connection?.responseCode ?: 0
                if (connection == null || responseCode !in 200..299) {
                    connection?.disconnect()
                    throw IOException("Respuesta del servidor no válida: $responseCode")
                }

                // contentLength is -1 when the server sends no length, and in that case progress
                // is not updated until the download finishes.
                val fileLength = connection.contentLength.toLong()

                connection.inputStream.use { input ->
                    FileOutputStream(file).use { outStream ->
                        val data = ByteArray(8192)
                        var total: Long = 0
                        var count: Int
                        var lastProgress = -1

                        // read may fill fewer than 8192 bytes, so only the returned count is
                        // written.
                        while (input.read(data).also { count = it } != -1) {
                            outStream.write(data, 0, count)
                            total += count

                            if (fileLength > 0) {
                                // Multiplying before dividing keeps whole percentages. For
                                // example, 1,500,000 of 3,000,000 bytes gives 100*1500000/3000000
                                // = 50.
                                val progress = (100 * total / fileLength).toInt()
                                // Solo actualizar la UI cuando cambia el porcentaje
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    withContext(Dispatchers.Main) {
                                        progressBar.progress = progress
                                        tvProgressText.text = "Descargando... $progress%"
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs only after both use blocks have closed their streams, so the installer gets
                // the complete file.
                withContext(Dispatchers.Main) {
                    progressBar.progress = 100
                    tvProgressText.text = "¡Descarga completa!"
                    layoutProgress.visibility = View.GONE
                    btnInstall.visibility = View.VISIBLE
                    // Opens the installer automatically, and the install button shown above lets
                    // the user open it again if it is dismissed.
                    installApk(file)
                }

            } catch (e: Exception) {
                // Any exception from connecting, a non-2xx status, reading or writing brings the
                // download button back so the user can retry.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    layoutProgress.visibility = View.GONE
                    btnDownload.visibility = View.VISIBLE
                    Toast.makeText(this@UpdateActivity, "Error al descargar: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun installApk(file: File) {
        // Returns without any message if the file is missing.
        if (!file.exists()) return
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider, with a path that covers this file; otherwise the call throws and the
            // catch below shows a toast.
            val fileUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file
            )
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
            // Without this read grant the package installer could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error al abrir el instalador.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancellation takes effect at the coroutine's next suspension point, such as one of its
        // withContext calls.
        downloadJob?.cancel()
    }
}
