package tech.telrimex.knightvision

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.telrimex.knightvision.vision.PieceRecognizer

class MainActivity : AppCompatActivity() {

    private lateinit var mediaProjectionManager: MediaProjectionManager
    lateinit var prefs: SharedPreferences

    private val REQUEST_CODE_SCREEN_CAPTURE = 1001
    private val REQUEST_CODE_NOTIFICATIONS = 1002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("KnightVisionPrefs", Context.MODE_PRIVATE)
        mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        setupUI()
        requestNotificationPermission()
    }

    private fun setupUI() {
        val etLicenseKey = findViewById<EditText>(R.id.etLicenseKey)
        val btnVerify = findViewById<Button>(R.id.btnVerify)
        val tvStatus = findViewById<TextView>(R.id.tvStatus)

        val spinnerMyColor = findViewById<Spinner>(R.id.spinnerMyColor)
        val spinnerShow = findViewById<Spinner>(R.id.spinnerShow)
        val cbShow2ndMove = findViewById<CheckBox>(R.id.cbShow2ndMove)
        val cbShowThreat = findViewById<CheckBox>(R.id.cbShowThreat)

        val spinnerElo = findViewById<Spinner>(R.id.spinnerElo)
        val spinnerDepth = findViewById<Spinner>(R.id.spinnerDepth)

        val btnGrantOverlay = findViewById<Button>(R.id.btnGrantOverlay)
        val btnResetPieces = findViewById<Button>(R.id.btnResetPieces)
        val btnStart = findViewById<Button>(R.id.btnStart)
        val btnStop = findViewById<Button>(R.id.btnStop)

        // Setup Spinners
        spinnerMyColor.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("Auto", "White", "Black"))
        spinnerShow.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("My turn only", "Both turns"))
        spinnerElo.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("Max", "2400", "2000", "1650", "1350"))
        spinnerDepth.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("10", "14", "18"))

        // Load saved prefs
        etLicenseKey.setText(prefs.getString("licenseKey", ""))
        spinnerMyColor.setSelection(prefs.getInt("myColor", 0))
        spinnerShow.setSelection(prefs.getInt("showTurn", 0))
        cbShow2ndMove.isChecked = prefs.getBoolean("show2ndMove", true)
        cbShowThreat.isChecked = prefs.getBoolean("showThreat", false)
        spinnerElo.setSelection(prefs.getInt("eloCap", 0))
        spinnerDepth.setSelection(prefs.getInt("depth", 1))

        val isPro = prefs.getBoolean("isPro", false)
        tvStatus.text = if (isPro) "Status: Pro active" else "Status: Not Verified"

        btnVerify.setOnClickListener {
            val key = etLicenseKey.text.toString()
            if (key.isBlank()) return@setOnClickListener
            tvStatus.text = "Status: Verifying..."
            
            CoroutineScope(Dispatchers.IO).launch {
                val res = StockfishClient.verifyLicense(key)
                withContext(Dispatchers.Main) {
                    if (res.ok && res.isPro) {
                        prefs.edit().putString("licenseKey", key).putBoolean("isPro", true).apply()
                        tvStatus.text = "Status: Pro active"
                        Toast.makeText(this@MainActivity, "License verified!", Toast.LENGTH_SHORT).show()
                    } else {
                        prefs.edit().putBoolean("isPro", false).apply()
                        tvStatus.text = "Status: Error - ${res.error}"
                    }
                }
            }
        }

        btnGrantOverlay.setOnClickListener {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                startActivity(intent)
            } else {
                Toast.makeText(this, "Overlay permission already granted", Toast.LENGTH_SHORT).show()
            }
        }

        btnResetPieces.setOnClickListener {
            PieceRecognizer.clearTemplates(prefs)
            Toast.makeText(this, "Learned piece templates cleared", Toast.LENGTH_SHORT).show()
        }

        btnStart.setOnClickListener {
            saveSettings()
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Please grant overlay permission first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!prefs.getBoolean("isPro", false)) {
                Toast.makeText(this, "Please verify a valid license key first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Request screen capture permission
            val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
            startActivityForResult(captureIntent, REQUEST_CODE_SCREEN_CAPTURE)
        }

        btnStop.setOnClickListener {
            val stopIntent = Intent(this, OverlayService::class.java).apply {
                action = "ACTION_STOP"
            }
            startService(stopIntent)
        }
    }

    private fun saveSettings() {
        prefs.edit().apply {
            putInt("myColor", findViewById<Spinner>(R.id.spinnerMyColor).selectedItemPosition)
            putInt("showTurn", findViewById<Spinner>(R.id.spinnerShow).selectedItemPosition)
            putBoolean("show2ndMove", findViewById<CheckBox>(R.id.cbShow2ndMove).isChecked)
            putBoolean("showThreat", findViewById<CheckBox>(R.id.cbShowThreat).isChecked)
            putInt("eloCap", findViewById<Spinner>(R.id.spinnerElo).selectedItemPosition)
            putInt("depth", findViewById<Spinner>(R.id.spinnerDepth).selectedItemPosition)
            apply()
        }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_CODE_NOTIFICATIONS
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Start overlay service
                val serviceIntent = Intent(this, OverlayService::class.java).apply {
                    action = "ACTION_START"
                    putExtra("EXTRA_RESULT_CODE", resultCode)
                    putExtra("EXTRA_RESULT_DATA", data)
                }
                startForegroundService(serviceIntent)
                finish()
            } else {
                Toast.makeText(this, "Screen capture permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
