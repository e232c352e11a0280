/*
 * Drives UpdateWatcher through an in-memory UpdateHost that answers fixed pages by URL, keeps
 * stored values in a map and records each notified version. The tests check which source wins when
 * a version index and a latest-release page disagree, and that hiding stops a repeat notification.
 * They also check that pre-releases and bad manifests are not offered. Dispatchers.Unconfined
 * starts the watcher's work on the calling thread, so the assertions can follow checkNow directly.
 */
package org.zalvotix.admin.update

import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateWatcherTest {
    /**
     * 64 hex characters, a well-formed SHA-256 digest.
     */
    private val sha = "ab".repeat(32)

    /** Answers from a fixed map of pages; keeps what the watcher stores and counts notifications. */
    private class Pages(val pages: Map<String, String>) : UpdateHost {
        val kept = HashMap<String, String>()
        val notified = ArrayList<String>()
        override fun fetch(url: String) = pages[url]
        override fun now() = 1_000L
        override val store = object : UpdateStore {
            override fun put(key: String, value: String) { kept[key] = value }
            override fun get(key: String) = kept[key]
        }
        override fun install(spec: UpdateSpec, offer: UpdateOffer, progress: (Float) -> Unit): String? = null
        override fun notifyReady(spec: UpdateSpec, version: String) = notified.add(version)
    }

    /**
     * Builds a release page with one asset named after the tag minus its leading v, e.g. v1.3.0
     * gives zalvotix-app-1.3.0.apk.
     */
    private fun release(tag: String, pre: Boolean = false) =
        """{"tag_name":"$tag","prerelease":$pre,"assets":[{"name":"zalvotix-app-${tag.removePrefix("v")}.apk","size":5000}]}"""

    @Test fun newerReleaseWinsOverTheIndexAndHidingIsPerVersion() {
        val spec = UpdateSpec.zalvotixPhone("zalvotix", "ZalvoTix", "1.1.0")
        // The release's file URL; the page at this URL plus .sha256 supplies the digest below.
        val file = spec.releaseFileUrl("1.3.0")!!
        val host = Pages(mapOf(
            spec.versionUrl to """{"version":"1.2.0","sha256":"${sha.uppercase()}","size":4000}""",
            spec.latestReleaseUrl!! to release("v1.3.0"),
            "$file.sha256" to "$sha  zalvotix-app-1.3.0.apk\n",
        ))
        val w = UpdateWatcher(spec, host, Dispatchers.Unconfined)
        // Release 1.3.0 is newer than the index's 1.2.0, so the offer takes the release's version
        // and file URL and one notification goes out.
        assertTrue(w.checkNow())
        assertEquals("1.3.0", w.offer!!.version)
        assertEquals(file, w.offer!!.url)
        assertEquals(listOf("1.3.0"), host.notified)
        w.hide()
        assertNull(w.offer)
        assertTrue(w.hidden)
        // After hide, checking again notifies nothing more, and the list still holds only 1.3.0.
        w.checkNow()
        assertEquals(listOf("1.3.0"), host.notified)
    }

    @Test fun preReleasesAndBadManifestsAreNotOffered() {
        val spec = UpdateSpec.zalvotixPhone("zalvotix", "ZalvoTix", "1.1.0")
        val host = Pages(mapOf(
            spec.versionUrl to """{"version":"1.2.0","sha256":"$sha","size":4000}""",
            spec.latestReleaseUrl!! to release("v1.4.0", pre = true),
        ))
        val w = UpdateWatcher(spec, host, Dispatchers.Unconfined)
        w.checkNow()
        // The pre-release v1.4.0 is passed over, so the index's 1.2.0 and the spec's own file URL
        // are offered.
        assertEquals("1.2.0", w.offer!!.version)
        assertEquals(spec.fileUrl, w.offer!!.url)
        // Both manifests parse to null: the first has size 0 and the second the version "next".
        assertNull(UpdateOffer.parse("""{"version":"1.2","sha256":"$sha","size":0}""", spec))
        assertNull(UpdateOffer.parse("""{"version":"next","sha256":"$sha","size":1}""", spec))
        // Parts compare as numbers, so 10 beats 9, and a leading v is ignored.
        assertEquals(true, SelfVersion.isNewer("v1.10.0", "1.9.9"))
        // A missing part compares as zero, so 1.2 equals 1.2.0.
        assertEquals(0, SelfVersion.compare("1.2", "1.2.0"))
    }
}
