package com.belnevio.sse.datacollection.sources

enum class DataSources {
    ROOT, ACCELEROMETER, GPS, ACTIVITY_SERVICE, MALWARE, FRIDA
}
