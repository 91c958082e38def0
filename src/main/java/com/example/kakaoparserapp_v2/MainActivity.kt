package com.example.kakaoparserapp_v2

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf

class MainActivity : ComponentActivity() {
    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 앱 시작 시 디스크에서 데이터 먼저 복원
        MessageStore.initialize(applicationContext)

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            App()
        }
    }

    /**
     * 화면에 다시 돌아올 때마다 디스크에 저장된 데이터를 메모리로 다시 읽어오고 화면을 갱신합니다.
     */
    override fun onResume() {
        super.onResume()
        MessageStore.initialize(applicationContext)
        refreshTrigger++
    }

    companion object {
        /**
         * This is Compose state, so any composable reading refreshTrigger recomposes when
         * MessageStore or onResume increments it.
         */
        private val refreshTriggerState = mutableIntStateOf(0)
        var refreshTrigger: Int
            get() = refreshTriggerState.intValue
            set(value) { refreshTriggerState.intValue = value }
    }
}
