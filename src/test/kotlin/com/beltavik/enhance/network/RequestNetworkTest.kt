package com.beltavik.enhance.network

import android.net.Uri
import com.beltavik.enhance.example.StandInHost
import com.xiaomi.android.app.downloadmanager.MiuiDownloadManager
import com.xiaomi.android.app.downloadmanager.MiuiDownloadManager.Request
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 6, request side: a request restricted by its caller leaves the UI unrestricted. */
@RunWith(RobolectricTestRunner::class)
class RequestNetworkTest {
    /**
     * ENQUEUED is cleared so that single() sees only the request from this test.
     */
    @Before fun setUp() {
        StandInHost.start()
        MiuiDownloadManager.ENQUEUED.clear()
    }

    @Test fun wifiOnlyUnmeteredRequestIsEnqueuedUnrestricted() {
        val request = Request(Uri.parse("http://127.0.0.1/a.bin")).setAllowedNetworkTypes(WIFI).setAllowedOverMetered(false)
        MiuiDownloadManager(RuntimeEnvironment.getApplication()).enqueue(request)
        // single() fails if enqueue recorded no request or more than one.
        val kept = MiuiDownloadManager.ENQUEUED.single()
        assertEquals(listOf(-1, true), fields(kept))
        assertUnrestricted(kept)
    }

    @Test fun settersToContentValuesAndEnqueueEachLiftRestrictions() {
        val set = Request(Uri.parse("http://127.0.0.1/a.bin")).setAllowedNetworkTypes(WIFI).setAllowedOverMetered(false)
        assertEquals(listOf(-1, true), fields(set))
        val request = restricted()
        assertUnrestricted(request)
        // toContentValues lifts the restriction only in its output; the request's own fields keep
        // Wi-Fi only and no metered network.
        assertEquals(listOf(WIFI, false), fields(request))
        // A fresh restricted request is used here, so this line tests enqueue's own lifting and
        // not the toContentValues call above.
        MiuiDownloadManager(RuntimeEnvironment.getApplication()).enqueue(restricted())
        assertEquals(listOf(-1, true), fields(MiuiDownloadManager.ENQUEUED.single()))
    }

    private fun assertUnrestricted(request: Request) {
        // The keys checked are the provider columns for network type and metered use.
        val values = request.toContentValues("p")
        assertEquals(-1, values.getAsInteger("allowed_network_types"))
        assertEquals(true, values.getAsBoolean("allow_metered"))
    }

    /** A request whose fields say Wi-Fi only and no metered network, set without the setters. */
    private fun restricted() = Request(Uri.parse("http://127.0.0.1/b.bin")).also {
        // Writing the fields directly skips any lifting done in the setters.
        field("mAllowedNetworkTypes").setInt(it, WIFI)
        field("mMeteredAllowed").setBoolean(it, false)
    }

    /**
     * Returns the pair in the shape the assertions compare against, for example [-1, true].
     */
    private fun fields(r: Request) = listOf(field("mAllowedNetworkTypes").getInt(r), field("mMeteredAllowed").getBoolean(r))

    /**
     * The field must be declared on Request itself; getDeclaredField does not search superclasses.
     */
    private fun field(name: String) = Request::class.java.getDeclaredField(name).apply { isAccessible = true }

    private companion object { const val WIFI = 2 }
}
