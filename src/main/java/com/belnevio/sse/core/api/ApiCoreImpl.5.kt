package com.belnevio.sse.core.api

import android.content.pm.PackageManager
import com.belnevio.MalwareCategory
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.models.MalwareSigFile
import com.belnevio.sse.models.SignatureData

class ApiCoreImpl : IApiCore {

    /**
     * Dispatches on data.type; any other type writes nothing to storage.
     */
    private suspend fun storeSigList(data: SignatureData) {
        when (data.type) {
            "malwareV2" -> {
                // An empty entry list or a missing "applications" key gives null and returns
                // before any key is written, so the stored versions stay unchanged.
                val sigListString = try {
                    data.entry[0].asJsonObject.get("applications")
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                } catch (e: Exception) {
                    e.bio()
                    null
                } ?: return

                // group the categories by name, keeping their order of appearance
                val malwareFileEntries =
                    MMECore.getInstance().serializer
                        .deserialize(sigListString.toString(), Array<MalwareCategory>::class.java)
                        .fold(mutableMapOf<String, MutableList<MalwareCategory>>()) { acc, new ->
                        if (!acc.containsKey(new.name)) {
                            // Example: categories named A, B, A give {A=[A, A], B=[B]}.
                            acc[new.name] = mutableListOf(new)
                        } else {
                            acc[new.name]?.add(new)
                        }
                        acc
                    }

                /**
                 * store in storage
                 */
                MMECore.getInstance().storage.putPlainText("mwSigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteMwSigVersion", data.version)
                val sigFile = MalwareSigFile(data.version, malwareFileEntries)
                val sigFileString = MMECore.getInstance().serializer
                    .serialize(sigFile, MalwareSigFile::class.java)
                MMECore.getInstance().storage.putSigfile("mwSigList", sigFileString)
            }
            "malware" -> {
                // "apps" is read from entry[0] first, with entry[1] only as a fallback; if
                // entry[0] lacks it and there is no entry[1], the index exception yields null.
                val appSig = try {
                    data.entry[0].asJsonObject.get("apps")
                        ?: data.entry[1].asJsonObject.get("apps")
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                } catch (e: Exception) {
                    e.bio()
                    null
                }
                // The order is reversed here: entry[1] is tried first, so with a single entry the
                // lookup throws and dexSig is null even if entry[0] has "dexApps".
                val dexSig = try {
                    data.entry[1].asJsonObject.get("dexApps")
                        ?: data.entry[0].asJsonObject.get("dexApps")
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                } catch (e: Exception) {
                    e.bio()
                    null
                }

                val malwareFileEntries: MutableMap<String, MutableList<MalwareCategory>> =
                    mutableMapOf()
                appSig?.asJsonArray?.forEach {
                    // Only the first key of each object is read: the key is the category name and
                    // the value is the package string. An empty object makes next() throw, which
                    // is not caught here.
                    val name = it.asJsonObject.entrySet().iterator().next()
                    val malwareeName = name.key
                    val package_name = name.value.asString
                    when (malwareFileEntries.containsKey(malwareeName)) {
                        true -> {
                            // Each name holds a one-element list whose category is extended in
                            // place.
                            malwareFileEntries[malwareeName]?.get(0)?.let { category ->
                                category.sigList.add(package_name)
                                malwareFileEntries[malwareeName] = mutableListOf(category)
                            }
                        }
                        false -> {
                            malwareFileEntries[malwareeName] = mutableListOf(
                                MalwareCategory(
                                    malwareeName,
                                    "",
                                    "",
                                    mutableListOf(package_name),
                                    ArrayList()
                                )
                            )
                        }
                    }
                }

                // Merges into the same map as the apps pass; a name found only here gets an empty
                // sigList.
                dexSig?.asJsonArray?.forEach {
                    val name = it.asJsonObject.entrySet().iterator().next()
                    val malwareeName = name.key
                    val package_name = name.value.asString
                    when (malwareFileEntries.containsKey(malwareeName)) {
                        true -> {
                            malwareFileEntries[malwareeName]?.get(0)?.let { category ->
                                category.dexSigList.add(package_name)
                                malwareFileEntries[malwareeName] = mutableListOf(category)
                            }
                        }
                        false -> {
                            malwareFileEntries[malwareeName] = mutableListOf(
                                MalwareCategory(
                                    malwareeName,
                                    "",
                                    "",
                                    ArrayList(),
                                    mutableListOf(package_name)
                                )
                            )
                        }
                    }
                }
                // Only this branch writes this marker; the malwareV2 branch leaves it as it is.
                MMECore.getInstance().storage.putPlainText("malwareV1", "malwareV1")
                MMECore.getInstance().storage.putPlainText("mwSigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteMwSigVersion", data.version)
                val sigFile = MalwareSigFile(data.version, malwareFileEntries)
                val sigFileString = MMECore.getInstance().serializer
                    .serialize(sigFile, MalwareSigFile::class.java)
                MMECore.getInstance().storage.putSigfile("mwSigList", sigFileString)
            }
            "root" -> {
                // Stores the whole SignatureData, type and version included, not just its entries.
                val jsonString =
                    MMECore.getInstance().serializer.serialize(data, SignatureData::class.java)
                MMECore.getInstance().storage.putPlainText("rootSigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteRootSigVersion", data.version)
                MMECore.getInstance().storage.putSigfile("rootSigList", jsonString)
            }
            "log_config" -> {
                // Each entry must be a JSON primitive or asString throws; entries "a" and "b" give
                // "a, b".
                val jsonString = data.entry.joinToString { it.asString }
                MMECore.getInstance().storage.putPlainText("logConfigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteLogConfigVersion", data.version)
                MMECore.getInstance().storage.putPlainText("logConfigListVersion", data.version)
                MMECore.getInstance().storage.putPlainText("remoteLogConfigVersion", data.version)
                MMECore.getInstance().storage.putSigfile("logConfigList", jsonString)
            }
        }
    }
}
