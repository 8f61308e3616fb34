/*
 * Keeps a generic repository of paged items: it refreshes master data when stored server
 * timestamps are newer than local database rows, pages items from the network, falls back to local
 * items when offline or exhausted, and downloads item files with optional zip extraction.
 * loadMasters and loadItems share the page, loading, canLoadMore and loaded flags, and sendToUI
 * ends a load by clearing loading and notifying every observer on the main thread. Subclasses
 * supply the remote calls, local items and download locations through the abstract members, and
 * dispose resets the paging state for a fresh start.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import android.os.Build
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.model.TrendingItem
import com.welrovan.smart.android.beta.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses fill in master loading, remote paging, download URLs and item updates, while this
 * class owns the flags that decide when each of them runs.
 */
abstract class DyRepository<T> : IDyRepository<T>{
    protected lateinit var database: DyThemesDatabase
    /**
     * Number of the last remote page requested; loadRemote increments it before fetching, so the
     * first request asks for page 1, and zero means no page has been requested yet.
     */
    protected var page: Int=0
    /**
     * True while a load runs; loadItems returns at once while it is set, and only sendToUI or the
     * end of loadMasters clears it.
     */
    private var loading = false
    private var masterLoaded = false
    protected var localItemsLoaded = false
    protected var remoteItemsLoaded = false

   private var topItemsLoaded = false
    protected val topItems = mutableListOf<T>()
    private var baseStorageUrl: String = ""
    /**
     * Goes false on a fetch error, an empty page, the last page or offline loading; after that
     * loadItems serves only local items until dispose sets it back to true.
     */
    protected var canLoadMore = true


    //Updates listener
    private val observers: MutableMap<String, RxUpdateObserver> = mutableMapOf()

    override fun canLoadMoreItem(): Boolean =canLoadMore

    override fun isLoading(): Boolean =loading

    override fun getStorageUrl(): String {
      return  if (baseStorageUrl.isEmpty()) ApiService.BASE_FILE_URL else baseStorageUrl
    }

    /**
     * True only when no top items exist and neither local nor remote items have been marked
     * loaded.
     */
    override fun hasEmptyItems(): Boolean =topItems.isEmpty() && !localItemsLoaded && !remoteItemsLoaded

    /**
     * Below Android N an existing key keeps its old observer and the new one is dropped, because
     * replace is only called from N upward.
     */
    override fun attachObserver(key: String, obs: RxUpdateObserver) {
        if (!observers.containsKey(key)) {
            observers[key] = obs
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            observers.replace(key, obs)
        }
    }

    /**
     * Clears and refills the same list instance, so the list returned by getAllTopItems reflects
     * the new contents.
     */
    override fun setTopItems(topItems: List<T>) {
        this.topItems.clear()
        this.topItems.addAll(topItems)
        topItemsLoaded = true
    }

    override fun deAttachObserver(key: String) {
        if (observers.containsKey(key)) {
            observers.remove(key)
        }
    }


    /**
     * Fetches the database once; any code that touches database must run after this, as
     * loadMasters does first.
     */
    protected fun checkInitDb(context: Context){
        if(!this::database.isInitialized){
            database= ApiService.getDatabase(context)
        }
    }

    /**
     * Runs on the IO dispatcher and reports success through callback; if items were already loaded
     * by either source it reports true without touching prefs or the database.
     */
    protected suspend fun loadMasters(context: Context,type: TagType, callback : suspend (isSuc :Boolean) -> Unit ){
        checkInitDb(context)
        withContext(Dispatchers.IO){
            if(localItemsLoaded || remoteItemsLoaded){
                callback(true)
                return@withContext
            }
            loading=true

            // Keys are suffixed with the tag type name, so each TagType tracks its own timestamps;
            // a missing key reads as 0.
            val settings = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            var loadSuc = false
            val serverLastTagUpdate = settings.getLong("lastTagUpdate_"+type.name, 0)
            val serverLastColorUpdate = settings.getLong("lastColorUpdate_"+type.name, 0)
            val serverLastCatUpdate = settings.getLong("lastCategoryUpdate_"+type.name, 0)
            // A null latest time, as from a table with no rows, counts as 0 so it compares as
            // older than any positive server stamp.
            var localLastColorUpdate: Long = (database.dyColorsDao().getLatestTimeColors(type)?:0L)
            var localLastCatUpdate: Long = (database.dyCategoriesDao().getLatestTimeCategory(type)?:0L)
            var localLastTagUpdate: Long = (database.dyTagsDao().getLatestTimeTags(type)?:0L)

            logMessage(type.name+" TAG=> LOCAL "+localLastTagUpdate+"= "+ localLastTagUpdate.convertMillisToISO8601()+" , SERVER "+serverLastTagUpdate+"= "+ serverLastTagUpdate.convertMillisToISO8601()+"  DIFF=>"+( serverLastTagUpdate- localLastTagUpdate) )
            logMessage(type.name+" CAT=> LOCAL "+localLastCatUpdate+"= "+ localLastCatUpdate.convertMillisToISO8601()+" , SERVER "+serverLastCatUpdate+"= "+ serverLastCatUpdate.convertMillisToISO8601()+" DIFF=>"+( serverLastCatUpdate- localLastCatUpdate) )
            logMessage(type.name+" COLOR=> LOCAL "+localLastColorUpdate+"= "+ localLastColorUpdate.convertMillisToISO8601()+" , SERVER "+serverLastColorUpdate+"= "+ serverLastColorUpdate.convertMillisToISO8601()+" DIFF=>"+( serverLastColorUpdate- localLastColorUpdate) )

            // Any single table older than its server stamp triggers a full remote master load; for
            // example local tags at 1000 and server tags at 2000 reload all masters, while all
            // server stamps at 0 never do.
            if(localLastTagUpdate < serverLastTagUpdate || localLastColorUpdate < serverLastColorUpdate || localLastCatUpdate < serverLastCatUpdate){
                // loadRemoteMaster returns an error message, or null on success.
                val error = loadRemoteMaster(context)
                if(error != null){
                    loadSuc = false
                }else{
                    loadSuc = true
                }
                logMessage("Loaded Local :Success:${error == null}  ${type.name} => Testing=> ${serverLastTagUpdate.convertMillisToISO8601()}  again => ${ parseTimeToMs( serverLastTagUpdate.convertMillisToISO8601()) }")
            }
            baseStorageUrl=settings.getString("storage_url_${type.name}","")?:""
            // Both loaded flags are reset before initLatestTime and the local read so the result
            // reflects only this run.
            localItemsLoaded=false
            remoteItemsLoaded=false
            val lastUpdate = settings.getLong("lastUpdate_${type.name}", 0)
            initLatestTime(context,lastUpdate)

            // When paging is already exhausted, finding any local items counts as success.
            if(!canLoadMore){
                val localItems=getLocalItems(context)
                if(localItems.isNotEmpty()){
                    localItemsLoaded=true
                    loadSuc = true
                }
            }

            if(topItems.isNotEmpty()){
                sendToUI()
            }

            // A failed or skipped refresh still counts as success when any stored server stamp is
            // above zero.
            if(!loadSuc){
                loadSuc = if( serverLastTagUpdate >0 ||  serverLastColorUpdate >0 || serverLastCatUpdate >0 ){
                    true
                }else  false
            }

           loading=false
           masterLoaded=loadSuc
           // The callback runs inside the IO context, not on the main thread.
           callback(loadSuc)
        }
    }

    protected abstract suspend fun initLatestTime(context: Context,prefUpdatedTime: Long)

    protected abstract suspend fun loadRemoteMaster(context: Context) : String?

     override fun getAllTopItems(): List<T> {
        return topItems
    }

    protected abstract suspend fun checkShouldLoadMore(items: List<T>)

    protected abstract suspend fun loadRemoteItems(context: Context,
                                                   page: Int,
                                                   onDone : suspend  ( items: List<T>,total: Int, error: String?)-> Unit )
    /**
     * TAGS
     */

    suspend fun loadTrending(context: Context,tagType: TagType) : List<TrendingItem>  =ApiService.getTrending(context,tagType)

    /**
     * Items
     */
    override suspend fun loadItems(context: Context,callback : suspend (items :List<T> , drop:Boolean) -> Unit){

        // A call made while another load runs is dropped without invoking callback.
        if(loading ){
            return
        }

        // Once paging is exhausted, observers are told loading ended; on page 0 with local items
        // already loaded those items are delivered with drop true, otherwise an empty list with
        // drop true.
        if (!canLoadMore) {
            sendToUI()
            if(page==0 && localItemsLoaded){
                logMessage("Already loaded localItems=> retuning ")
                val localItems=withContext(Dispatchers.IO){
                    getLocalItems(context)
                }
                callback(localItems,true)
                logMessage("Can not load more=> retuning ")
                return
            }
            callback(emptyList(),true)
            logMessage("Can not load more=> retuning ")
            return
        }

        // Set before notifying so observers receive true as the loading state.
        loading = true

        logMessage("Loading new items" )
        //notify observers that loading started
        withContext(Dispatchers.Main){
            observers.forEach{
                it.value.onUpdate(loading)
            }
        }

        if(context.isNetworkAvailable()){
            logMessage("Loading network items" )
            withContext(Dispatchers.IO){
                loadRemote(context,callback)
            }
        }else{

            // Setting page to 1 with canLoadMore false makes later calls skip the page-0 branch
            // and return an empty list, so local items are delivered once.
            page=1
            logMessage("Loading local items" )
            //load Local Items
            val localItems=withContext(Dispatchers.IO){
                getLocalItems(context)
            }
            if(localItems.isNotEmpty()){
                localItemsLoaded=true
                callback(localItems,true)
            }
            canLoadMore = false
            sendToUI()

        }
    }

    protected abstract fun onDownloaded(context: Context, item: T)

    protected abstract fun updateItem(item: T)

    protected abstract fun updateDownloaded(item: T)

    /**
     * Increments page before the request; in the result, total is compared with page, so it counts
     * pages: page 3 of total 3 leaves canLoadMore false, page 2 of 3 leaves it true.
     */
    private suspend fun loadRemote(context: Context, callback : suspend (items :List<T>, drop : Boolean) -> Unit){
       page+=1
       loading = true
        loadRemoteItems(context,page){it,total,error->
            if (error != null) {
                logMessage("error-> $error")
                canLoadMore = false
            }
            if(it.isEmpty()){
                canLoadMore = false
                logMessage("loadRemote: Loaded empty page:${page}  loaded ${it.size} of $total ,canLoadMore=>${canLoadMore}")
            }else{
                // Items from a remote page set localItemsLoaded, not remoteItemsLoaded, so the
                // page-0 branch in loadItems and the early return in loadMasters both see them.
                localItemsLoaded=true
                canLoadMore = page < total
                callback(it,false)
                logMessage("loadRemote: Loaded ${it.size} page:${page}  loaded ${it.size} of $total ,canLoadMore=>${canLoadMore}")
            }
            // When this page ends paging, any local items are delivered after the remote ones with
            // drop true.
            if(!canLoadMore){
                val localItems=withContext(Dispatchers.IO){
                    getLocalItems(context)
                }
                if(localItems.isNotEmpty()){
                    localItemsLoaded=true
                    callback(localItems,true)
                }
            }

            // Always reached after a result, so loading is cleared even on errors or empty pages.
            sendToUI()
        }
    }

    private suspend fun sendToUI(){
        withContext(
            Dispatchers.Main){
           // Cleared on the main thread before the loop so every observer receives false.
           loading=false

            observers.forEach{
                it.value.onUpdate(loading)
            }
        }
    }

    /**
     * Misc
     */

    override fun download(context: Context, item: T, extractFile: Boolean,onProgress: (Int) -> Unit,onDone : (success:Boolean, file : File?) -> Unit ){
        // Offline, onDone runs synchronously on the calling thread with a failure.
        if(!context.isNetworkAvailable()){
            onDone(false,null)
            return
        }
        // Work runs in GlobalScope on IO, so it outlives the caller; onProgress and onDone are
        // posted to the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            val file = getDownloadFile(context,item) ?: run {
                launch(Dispatchers.Main) { onDone(false, null) }
                return@launch
            }
            var toSaveFile=file
            if(extractFile){
                // When extracting, the download goes to an external cache file named after the
                // target plus .zip, and the target becomes the extraction folder.
                toSaveFile= File(context.externalCacheDir,"${file.name}.zip")
            }

           try {
                // A stale file is removed first; failures to delete are ignored.
                if(toSaveFile.exists() && toSaveFile.isFile){
                    toSaveFile.delete()
                }
           }catch (e: Exception){

           }

            val url=getDownloadUrl(context,item)
            ApiService.downloadFile(url,toSaveFile,{ bytesRead, contentLength ->
                try {
                    // Whole percentage from bytes so far, for example 512 of 2048 bytes gives 25.
                    val progress = 100 * bytesRead / contentLength
                    logMessage("File downloaded=> ${progress} %")
                    launch (Dispatchers.Main){
                        onProgress(progress.toInt())
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    logMessage("File downloading error=> ${e.message}")
                    launch (Dispatchers.Main){
                        onDone(false,null)
                    }
                }
            },{ success ->
                if(success){
                    logMessage("File downloaded X $success $extractFile")
                    if(extractFile){
                        // Extraction runs on a separate IO coroutine; onDownloaded runs only if it
                        // succeeds, and onDone receives the extracted folder or null.
                        launch(Dispatchers.IO){
                            val extractedFile = extractZipFile(toSaveFile,file)
                            if(extractedFile != null){
                                onDownloaded(context,item)
                            }
                            withContext(Dispatchers.Main){
                                onDone(extractedFile != null,extractedFile)
                            }
                        }
                        // Returns from the completion lambda so the non-extracting path below is
                        // skipped.
                        return@downloadFile
                    }
                    logMessage("File downloaded at ${file.absolutePath}")
                    // Without extraction onDownloaded runs on the main thread, whereas after
                    // extraction it runs on IO.
                    launch (Dispatchers.Main){
                        onDownloaded(context,item)
                        onDone(true,toSaveFile)
                    }
                }else{
                    logMessage("File downloaded X $success")
                    launch (Dispatchers.Main){
                        onDone(false,null)
                    }
                }
            })
        }
    }

    abstract suspend fun getDownloadUrl(context: Context, item: T) :String

    abstract suspend fun getDownloadUrlOnly(item: T) :String


    /**
     * Returns an empty string when offline or when the reported size is zero or negative.
     */
    override suspend fun getDownloadSize(context: Context, item: T): String {
        if(!context.isNetworkAvailable()){
            return ""
        }
        val url=getDownloadUrlOnly(item)
        val longSize=ApiService.findFileSize(url)
        if(longSize<=0){
            return ""
        }

        val units =
            arrayOf("B", "KB", "MB", "GB", "TB")

        var size: Double =  longSize.toDouble()
        // Unit index is the whole part of log base 1024 of the size; for 1536 bytes it is about
        // 1.06, giving 1 and the result 1.50 KB, with Locale.US fixing the decimal point.
        var unitIndex = (Math.log10(size) / Math.log10(1024.0)).toInt()

        return String.format(Locale.US,"%.2f %s",size / Math.pow(1024.0, unitIndex.toDouble()), units[unitIndex])
    }

    /**
     * With intoSuperFolder true, the default, entries go straight into toFile, otherwise into a
     * subfolder named after the zip; toFile is returned either way, and any exception, including
     * an entry path outside the folder, aborts and returns null, keeping files already written.
     */
    private fun extractZipFile(
        zipFile: File,
        toFile: File,
        intoSuperFolder: Boolean =true
    ) : File? {
        try {
            val rootFolder  = if (intoSuperFolder) toFile else File(toFile, zipFile.nameWithoutExtension)

            ZipFile(zipFile).use { zip ->
                zip.entries()
                    .asSequence()
                    .forEach { entry ->
                        zip.getInputStream(entry).use { input ->
                            if (entry.isDirectory) {
                                val newFolder = resolveZipEntry(rootFolder, entry.name)
                                if (!newFolder.exists()) {
                                    newFolder.mkdirs()
                                }
                            } else {
                                val newFile = resolveZipEntry(rootFolder, entry.name)
                                val parent = newFile.parentFile

                                // Creates parent folders for files whose directory entries are
                                // missing or come later in the archive.
                                if (parent?.exists() != true) {
                                    parent?.mkdirs()
                                }

                                newFile.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }

                        }
                    }
            }
            return toFile
        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * Canonical paths resolve ".." segments, so a name such as "../x" lands outside and throws;
     * the separator check stops a sibling folder like "rootX" from passing as inside "root".
     */
    private fun resolveZipEntry(rootFolder: File, name: String): File {
        val entryFile = File(rootFolder, name)
        val rootPath = rootFolder.canonicalPath
        val entryPath = entryFile.canonicalPath
        if (entryPath != rootPath && !entryPath.startsWith(rootPath + File.separator)) {
            throw IOException("Zip entry outside target folder: $name")
        }
        return entryFile
    }

    /**
     * Streaming version of the extraction that reads entries in order through ZipInputStream in
     * 8096-byte chunks and returns rootFolder rather than toFile.
     */
    private fun extractZip(
        zipFile: File,
        toFile: File,
        intoSuperFolder: Boolean =true
    ) : File? {
        try {
            val rootFolder  = if (intoSuperFolder) toFile else File(toFile, zipFile.nameWithoutExtension)

            val zipInput  = ZipInputStream(zipFile.inputStream())

            val buffer = ByteArray(8096)

            var entry = zipInput.nextEntry
            while (null != entry) {

                val fileName: String = entry.name
                val entryFile = resolveZipEntry(rootFolder, fileName)

                entryFile.parentFile?.mkdirs()

                if (!entry.isDirectory) {
                    val fos=entryFile.outputStream()
                    var count: Int
                    // read returns -1 at the end of the current entry, which ends the copy loop.
                    while (zipInput.read(buffer).also { count = it } > 0) {
                        fos.write(buffer, 0, count)
                    }
                    fos.close()
                } else {
                    entryFile.mkdirs()
                }

                zipInput.closeEntry()

                entry = zipInput.nextEntry
            }
            zipInput.close()
            return rootFolder
        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * Resets the loading state; observers and top items are cleared too when clearTop is set
     */

    override fun dispose(clearTop:Boolean) {
       // With clearTop false, observers and top items survive and only paging and loaded flags are
       // reset.
       page=0
        if(clearTop){
            observers.clear()
            topItems.clear()
            topItemsLoaded = false
        }
        masterLoaded = false
        localItemsLoaded=false
        remoteItemsLoaded=false
        loading=false
        canLoadMore = true
    }

    companion object{
        private val LOG_TAG = DyRepository::class.java.simpleName

        const val THEME_PATH ="theme"
        const val ICON_PATH ="iconPack"
        const val WALLPAPER_PATH ="wallpaper"

        // Logging is disabled
        fun logMessage(message: String,print:Boolean=false) {
        }

        @JvmStatic
        protected  fun getMissingIndex(numbers:List<Int> ,min : Int = 1) : List<String>{
            var prevId = min-1
            var missingRanges=mutableListOf<String>()
            var missingIds=mutableListOf<Int>()
            numbers.forEach { curr->
                if(curr - prevId>2){
                    prevId++
                    logMessage("{${prevId},${curr-1}},")
                    val range =(prevId until curr).toList()
                    missingIds.addAll(range )
                    missingRanges.add("${prevId}-${curr-1}")
                    prevId=curr
                }else if(curr - prevId>1){
                    prevId++
                    logMessage("{${prevId}},")
                    missingRanges.add("${prevId}")
                    missingIds.add(prevId
                        )
                    prevId=curr
                }else{
                    prevId=curr
                }
            }

            logMessage(missingIds.toString())

            return missingRanges.toList()
        }

    }
}
