/*
 * Splits one file into byte ranges and uploads them on parallel UploadThread instances, keeping
 * one database record per range so an interrupted upload can resume. uploadFile either creates
 * fresh ranges or rebuilds threads for unfinished records, stores the thread array in
 * uploadingThreadPool under the file's pool key, and starts them. Thread results arrive through
 * threadSuccessedCallback and threadFailedCallback, which update each range's stored status. Once
 * every stored record for the file has status 1, a checkFile request runs on a BkUploadThread.
 */
package com.huawei.mjet.request.upload.bktransmission.multiThread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.request.upload.BaseThread;
import com.huawei.mjet.request.upload.bktransmission.AbstractBkUploader;
import com.huawei.mjet.request.upload.bktransmission.BkHttpRequest;
import com.huawei.mjet.request.upload.bktransmission.DocVO;
import com.huawei.mjet.request.upload.bktransmission.UploadThread;

import java.io.File;
import java.util.List;

/**
 * 
 * 文档上传
 * 
 * 
 */
public final class MPUploader extends AbstractBkUploader {
    
    /**
     * Context handed to every UploadThread this class creates.
     */
    private Context context;
        
    private final String logTag = getClass().getSimpleName();
    
    /**
     *  设置线程数量
     * @param threadSize
     */
    @Override
    public final void setThreadSize(int threadSize) {
        // Must be at least 1 before uploadFile runs, because uploadFile sizes its thread array
        // with this value and divides the file length by it.
        this.threadSize = threadSize;
    }
    
    protected MPUploader(Context context) {
        super(context);
        this.context = context;
    }
    
    private static MPUploader instance = null;  
    
    public static MPUploader getInstance(Context context) {             
        // Shared singleton; the context of the first getInstance call is kept and later arguments
        // are ignored.
        if (instance == null) {   
            instance = new MPUploader(context);  
        }   
        return instance;   
    } 
    
    /**
     * 启动多线程上传开启线程
     * @param vo 上传文档对象
     * @param type 上传类型
     */
    @Override
    protected final void uploadFile(final DocVO vo, String type, final Handler handler, final BaseThread thread) {
        if(vo == null) {
            return;
        }
        // The local file's length, not hw_doc_size, is what gets split into ranges.
        File file = new File(vo.getFilePath()); 
        long length = file.length(); 
        // 启动线程数量
        BaseThread[] threads = new BaseThread[this.threadSize]; 
        long allocate_length = length / threads.length; 
       
        if(type.equalsIgnoreCase("uploadNewFile")) {    
            long startPosition = 0;
            long endPosition = 0;
            long allocate = 0;
            // Range size is the length divided by the thread count, rounded up: 10 bytes on 3
            // threads gives 4, so the ranges are 0-4, 4-8 and 8-10; 9 bytes gives 3, so the ranges
            // are 0-3, 3-6 and 6-9.
            if(length % threads.length == 0) {
                allocate = allocate_length;
            } else {
                allocate = allocate_length + 1;
            }
            //删除文件上传重复记录
            dbManager.deleteRecord(vo.getFilePath(), vo.getServiceURL(), vo.getHw_doc_size());
            // Old records for the same path, URL and size were cleared just above, so the records
            // added in this loop are the only ones a later resume reads.
            for(int i = 0; i < threads.length; i++) { 
                startPosition = i * allocate; 
                if(i == threads.length - 1) { 
                    // The last range always ends at the file length, taking whatever the
                    // rounded-up range size leaves over.
                    endPosition = length; 
                    LogTools.i(logTag, "=====startPosition:"+startPosition +",endPosition:"+endPosition);
                } else { 
                    endPosition = startPosition + allocate; 
                    LogTools.i(logTag, "startPosition:"+startPosition +",endPosition:"+endPosition);
                } 
                vo.setThreadId(i);//线程号
                vo.setStartPosition(startPosition);
                vo.setEndPosition(endPosition);
                // The same vo is changed on every pass, so each thread gets vo.clone() taken after
                // this range's id and positions are set; progress is still reported against the
                // shared vo.
                threads[i] = new UploadThread(context, (DocVO) vo.clone(),handler, new BkHttpRequest.FileUploadloadDelegate(){
                    @Override
                    public void uploadloadProgressed(Long readPoint) {
                        threadProgress(vo,readPoint);
                    }

                });
                //保存线程记录
                dbManager.addUploadRecord(vo);
            }
            //记录上传线程
            uploadingThreadPool.put(getThreadPoolKey(vo), threads);
                             
        } else {
            //查询数据库所有单个文件上传记录，打开线程上传，设置上传状态和进度
            List<DocVO> recordList = dbManager.getUploadRecordList(vo.getFilePath(), vo.getServiceURL(), vo.getHw_doc_size());
            //批量更新线程状态
            for(int i=0; i < threads.length; i++) {  
                // Resume needs at least one stored record per thread; with fewer, the loop stops
                // at once, no threads are created and startThreads finds only null slots.
                if(recordList.size() < threads.length) {
                    break;
                }
                DocVO docVo = recordList.get(i);
                LogTools.i(logTag, "-----resumeUpload--status:"+docVo.getUpload_status());
                // Status 0 marks an unfinished range, which gets a new thread only when its stored
                // methodname is uploadFile; its other slots stay null and are skipped at start.
                if(docVo.getUpload_status() == 0) {//未完成上传
                    if(docVo.getMethodname().equalsIgnoreCase("uploadFile")) {
                        threads[i] = new UploadThread(context, docVo, handler, new BkHttpRequest.FileUploadloadDelegate(){
                            @Override
                            public void uploadloadProgressed(Long readPoint) {
                                threadProgress(vo,readPoint);
                                }
                            });
                            //更新线程记录
                        dbManager.updateThreadRecord(docVo, new String[]{"methodname", "upload_status"}, new String[]{docVo.getMethodname(),docVo.getUpload_status()+""});
                    }
                    
                } else if(docVo.getUpload_status() == 1) {//线程上传成功
                    
                    //记录单个文件续传进度
                    long progress = docVo.getEndPosition() - docVo.getStartPosition();
                    // A finished range adds its whole length, end minus start, to the cached
                    // progress; for example, range 4-8 adds 4.
                    updateProgressInCache(docVo,progress);
                    
                }
        
            }
            //记录上传线程
            uploadingThreadPool.put(getThreadPoolKey(vo), threads);
        }
                
        // Both branches reach this call with the thread array already stored under the file's pool
        // key.
        startThreads(vo,threads); 
        
    }
    
   /**
    * 停止上传线程
    * @param docVo
    */
    @Override
    public void cancelUpload(DocVO docVo) {
        interruptThread(docVo);
    }


    /**
     * 启动上传线程
     * @param threads 
     */
    private static void startThreads(DocVO docVo, Thread threads[]) { 
        
        if(docVo == null ||
                threads.length == 0) {
            return;
        }
        try {
            for(int i = 0; i < threads.length; i++) {  
                 // Null slots belong to ranges that are finished or were not rebuilt.
                 if(threads[i] != null) {
                     threads[i].start();
                 } 
            }
        }
        catch (Exception e) {
            // An exception from start stops the remaining threads from being started and is only
            // printed.
            e.printStackTrace();
        }
        
    }
    /**
     * 上传线程成功回调方法
     */
    @Override
    protected final void threadSuccessedCallback(Message msg) {
        
        // Handler messages carry the range's DocVO in obj; anything else is logged and dropped.
        DocVO vo = msg.obj instanceof DocVO ? (DocVO)msg.obj : null;
        
        if(vo == null) {
            LogTools.e("--------uploadHanlder---", "docVo is null as result:1");
            return;
        }
        
        // The range is saved as done before the records are read back, so it already counts as
        // finished in the check below.
        vo.setUpload_status(1);
        //更新数据库上传记录
        dbManager.updateThreadStatus(vo);
        // The last range to finish starts the file check, as the single-thread uploader does.
        boolean allDone = true;
        for (DocVO record : dbManager.getUploadRecordList(vo.getFilePath(), vo.getServiceURL(), vo.getHw_doc_size())) {
            // Any record whose status is not 1 keeps the file pending; an empty record list leaves
            // allDone true.
            allDone &= Integer.valueOf(1).equals(record.upload_status);
        }
        if (allDone) {
            // The pool entry is removed before the checkFile request starts, so no thread array
            // stays registered for this file.
            uploadingThreadPool.remove(getThreadPoolKey(vo));
            vo.setMethodname(CHECKFILE_METHOD_NAME);
            new BkUploadThread(vo).start();
        }
    }

    /**
     * 上传线程失败回调方法
     */
    @Override
    protected final void threadFailedCallback(Message msg) {
       
        DocVO vo = msg.obj instanceof DocVO ? (DocVO)msg.obj : null;
        
        if(vo == null) {
            LogTools.e("--------uploadHanlder---", "docVo is null as result:0");
            return;
        }
        // Status 0 lets a later resume pick this range up again.
        vo.setUpload_status(0);
                            
        // failedUpload clears the in-memory entries before the status is saved and the failure is
        // reported to mResultBackHanlder.
        failedUpload(vo);
        //更新数据库上传记录
        dbManager.updateThreadStatus(vo);
        sendCallbackMessage(mResultBackHanlder, UPLOAD_AS_RESULT_FAILED, vo);
    }
    
    /**
     * 文件最终上传失败回调方法
     * @param docVo
     */
    @Override
    protected final void failedUpload(DocVO docVo) {
        
        // Only the in-memory pool and progress entries are cleared; the database records stay, so
        // the file can still be resumed.
        uploadingThreadPool.remove(getThreadPoolKey(docVo));
        uploadProgressMap.remove(getThreadPoolKey(docVo));

    }
}
