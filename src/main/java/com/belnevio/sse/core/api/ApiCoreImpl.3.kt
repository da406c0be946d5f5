package com.belnevio.sse.core.api

import com.belnevio.MalwareCategory
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.models.DeltaResponse
import com.belnevio.sse.models.MalwareSigFile
import com.belnevio.sse.models.Response

internal class ApiCoreImpl : IApiCore {

    /**
     *
     * handleDeltaResponse
     * if previous and current version of the delta response differ,
     * merges the deltas into the saved sigfile and
     * updates the sigfile and its version in storage
     *
     *
     * @param obj response object holding the delta response
     * @return signature versions keyed by signature type
     */
    private suspend fun handleDeltaResponse(
            obj: Response.Obj
    ): MutableMap<String, String> {
        val deltaResponse = MMECore.getInstance().serializer.deserialize(
                obj.data.toString(),
                DeltaResponse::class.java
        )

        deltaResponse.let {
            // A null type falls back to "malware", and "malwareV2" maps to the same key, so both
            // report under "malware". The replace works on any substring, so "malwareV2x" becomes
            // "malwarex".
            val delVersionKey = deltaResponse.type?.replace("malwareV2", "malware") ?: "malware"
            val signatureVersions: MutableMap<String, String> =
                    mutableMapOf(delVersionKey to deltaResponse.currentVersion)
            // When both versions match, storage is left untouched, but the current version is
            // still returned.
            if (deltaResponse.previousVersion != deltaResponse.currentVersion) {
                // With no saved sigfile, the deltas are dropped and only the version map is
                // returned.
                MMECore.getInstance().storage.getSigfile("mwSigList")?.let { savedMwSigList ->
                    val mwSigFile: MalwareSigFile =
                            MMECore.getInstance().serializer.deserialize(
                                    savedMwSigList, MalwareSigFile::class.java
                            )
                    // All deletion passes run before any addition pass, so an application entry
                    // that is both deleted and added in one delta is present afterwards.
                    mwSigFile.let { mw ->

                        // remove delete matches from applications
                        it.groupDeltas.applications?.deletions?.let { deletions ->
                            deletions.forEach { category ->
                                val deletedValues = arrayListOf<MalwareCategory>()
                                // Keeps every entry under this name that is not equal to the
                                // deleted one. An absent name gives an empty list, and removing it
                                // does nothing.
                                mw.malwareMap[category.name]?.forEach { m ->
                                    if (m != category) {
                                        deletedValues.add(m)
                                    }
                                }
                                // A name left with no entries is dropped rather than kept with an
                                // empty list.
                                if (deletedValues.isEmpty()) {
                                    mw.malwareMap.remove(category.name)
                                } else {
                                    mw.malwareMap[category.name] = deletedValues
                                }
                            }
                        }

                        // remove delete matches from apps
                        it.groupDeltas.apps?.deletions?.let { deletions ->
                            deletions.forEach { category ->
                                val deletedValues = mw.malwareMap[category.key]
                                if (deletedValues.isNullOrEmpty()) {
                                    mw.malwareMap.remove(category.key)
                                } else {
                                    mw.malwareMap[category.key] =
                                            deletedValues.toMutableList()
                                }

                            }
                        }

                        // remove delete matches from dexApps
                        it.groupDeltas.dexApps?.deletions?.let { deletions ->
                            deletions.forEach { category ->
                                val deletedValues = mw.malwareMap[category.key]
                                if (deletedValues.isNullOrEmpty()) {
                                    mw.malwareMap.remove(category.key)
                                } else {
                                    mw.malwareMap[category.key] =
                                            deletedValues.toMutableList()
                                }

                            }
                        }
                        // add new additions from applications
                        it.groupDeltas.applications?.additions?.forEach { category ->
                            if (mw.malwareMap.containsKey(category.name)) {
                                // Entries are matched by equality, so adding the same category
                                // twice leaves one copy.
                                mw.malwareMap[category.name]?.let { existingCategories ->
                                    if (!existingCategories.contains(category))
                                        existingCategories.add(category)
                                }
                            } else {
                                mw.malwareMap[category.name] =
                                        mutableListOf(category)
                            }
                        }

                        // add new additions from apps
                        it.groupDeltas.apps?.additions?.forEach { entry ->
                            val malwareCategory = MalwareCategory(
                                    entry.key, "", "",
                                    entry.value.toMutableList(),
                                    arrayListOf()
                            )
                            // If any existing entry under this key shares even one signature with
                            // the addition, the whole addition is skipped. For example, existing
                            // [a, b] plus new [b, c] adds nothing, so c is not added either.
                            if (mw.malwareMap.containsKey(entry.key)) {
                                // if matching signatures are already present for the category name then skip
                                mw.malwareMap[entry.key]?.let { malwareCategories ->
                                    var dexPresent = false
                                    for (existingCategory in malwareCategories) {
                                        existingCategory.sigList.forEach { sig ->
                                            if (entry.value.contains(sig)) {
                                                dexPresent = true
                                            }
                                        }
                                    }
                                    if (!dexPresent) {
                                        malwareCategories.add(malwareCategory)
                                    }
                                }
                            } else {
                                mw.malwareMap[entry.key] = mutableListOf(malwareCategory)
                            }
                        }

                        // add new additions from dexApps
                        it.groupDeltas.dexApps?.additions?.forEach { entry ->
                            val malwareCategory = MalwareCategory(
                                    entry.key, "", "",
                                    arrayListOf(),
                                    entry.value.toMutableList()
                            )
                            // This uses the same rule as for apps, but checks dexSigList. Existing
                            // dex [x] plus new [x, y] is skipped.
                            if (mw.malwareMap.containsKey(entry.key)) {
                                mw.malwareMap[entry.key]?.let { malwareCategories ->
                                    var dexPresent = false
                                    for (existingCategory in malwareCategories) {
                                        existingCategory.dexSigList.forEach { sig ->
                                            if (entry.value.contains(sig)) {
                                                dexPresent = true
                                            }
                                        }
                                    }
                                    if (!dexPresent) {
                                        malwareCategories.add(malwareCategory)
                                    }
                                }
                            } else {
                                mw.malwareMap[entry.key] = mutableListOf(malwareCategory)
                            }
                        }

                        // The version is set before serializing, so the stored file carries the
                        // same version as the separate version key.
                        mw.version = it.currentVersion
                        val mwSigText = MMECore.getInstance().serializer.serialize(
                                mw, MalwareSigFile::class.java
                        )
                        // The sigfile is written before its version key. If the second write
                        // fails, the stored version is older than the file.
                        MMECore.getInstance().storage.putSigfile("mwSigList", mwSigText)
                        MMECore.getInstance().storage.putPlainText("mwSigListVersion", mw.version)
                    }
                }
            }
            // This is always the delta's current version keyed by type, whether or not a merge
            // took place.
            return signatureVersions
        }
    }

    companion object
}
