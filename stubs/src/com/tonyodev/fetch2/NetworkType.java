// Stand-in for the Fetch download library (not served on Maven Central): allowed networks.
// Recorded only; this stand-in never waits for a particular network.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL, WIFI_ONLY
}
