package org.zalvotix.admin.update

/** Какое ПО держим свежим и куда за свежестью лезть. */
class UpdateSpec(
    val appName: String,        // отображаемое имя
    val stem: String,           // имя файлов под base
    val ext: String,            // apk | deb
    val installed: String,      // установленная версия
    val base: String = BASE,
    /** Репозиторий релизов; null — релизы не используются. */
    val releases: String? = null,
    /** версия → имя файла в assets релиза. */
    val asset: (tag: String) -> String = { "" },
) {
    // Manifest and mirror file share the stem: stem "x" with ext "apk" gives base/x.json and
    // base/x.apk.
    val versionUrl get() = "$base/$stem.json"
    val fileUrl    get() = "$base/$stem.$ext"
    /** Телефон: файл обновления — APK. */
    val phone get() = ext == "apk"

    /** ПОСЛЕДНИЙ опубликованный релиз через API репозитория. null — releases не задан. */
    val latestReleaseUrl: String?
        get() = releases?.let {
            val host = it.removePrefix("https://").substringBefore('/')
            val path = it.removePrefix("https://").substringAfter('/')
            "https://$host/api/v1/repos/$path/releases/latest"
        }

    /** Адрес файла релиза в репозитории. null — releases не задан. */
    fun releaseFileUrl(version: String): String? =
        releases?.let { "$it/releases/download/v$version/${asset(version)}" }

    companion object {
        const val BASE = "https://updates.example/download"

        /** Телефон: файл APK, при желании — из релизов репозитория. */
        fun phone(
            app: String,
            name: String,
            installed: String,
            releases: String? = null,
            asset: (String) -> String = { "" },
        ) = UpdateSpec(name, app, "apk", installed, releases = releases, asset = asset)

        /** Телефон ZalvoTix: релизы из репозитория приложения. */
        fun zalvotixPhone(app: String, name: String, installed: String): UpdateSpec =
            phone(app, name, installed, "https://git.example/portal/portal-app") { v ->
                "zalvotix-app-$v.apk"
            }

        /**
         * There is no releases repository, so Linux offers come only from the mirror, under the
         * stem with a -linux suffix.
         */
        fun linux(app: String, name: String, installed: String) =
            UpdateSpec(name, "$app-linux", "deb", installed)
    }
}
