/*
 * Uploads a whole file on a single UploadThread from a read point, resuming from the
 * server-reported uploaded size when a stored record is unfinished. uploadFile chooses the record
 * and read point. dispatchUpload then starts a ProgressThread that simulates steady progress next
 * to the UploadThread and registers both under the file's pool key. Success, or a read point
 * already at the file size, leads to startFileCheck, which runs checkFile on a BkUploadThread. A
 * failure may retry after a token refresh; otherwise failedUpload saves the step reached in the
 * database.
 */
package com.huawei.mjet.request.upload.bktransmission.singleThread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.request.upload.BaseThread;
import com.huawei.mjet.request.upload.RequestTokenThread;
import com.huawei.mjet.request.upload.bktransmission.AbstractBkUploader;
import com.huawei.mjet.request.upload.bktransmission.BkHttpRequest;
import com.huawei.mjet.request.upload.bktransmission.DocVO;
import com.huawei.mjet.request.upload.bktransmission.EDMBkFileUploader;
import com.huawei.mjet.request.upload.bktransmission.UploadThread;
import com.huawei.mjet.request.upload.bktransmission.UploadTool;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 执行文件上传，单线程实现
 * 
 * 
 */
public class MPSingleUploader extends AbstractBkUploader {
    
    /**
     * Singleton; the first context passed to getInstance is kept.
     */
    private static MPSingleUploader instance = null;
        
    private final String logTag2 = getClass().getSimpleName();
    
    /**
     * Counts token-refresh retries; it is a single field for the singleton, reset on success or
     * once the limit is passed.
     */
    private int retryCount = 0;
    
    /**
     * Set by each uploadFile call and used by dispatchUpload and by the failure callback during
     * resume.
     */
    private Handler handler = null;
    
    public static MPSingleUploader getInstance(Context context) {             
        if (instance == null) {   
            instance = new MPSingleUploader(context);  
        }   
        return instance;   
    } 
    
    protected MPSingleUploader(Context context) {
        super(context);
    }
    
    /**
     * 启动单线程上传
     * @param vo 上传文档对象
     * @param type 上传类型
     */
    @Override
    protected void uploadFile(DocVO vo, String type, final Handler handler, final BaseThread thread) {
        
        // thread must not be null, because isPause is called on it before anything else; a paused
        // thread ends the call.
        if(vo == null || thread.isPause()) {
            return;
        }
        // The uploadingThreadPool entry is kept, so callbacks for this key are still accepted.
        removeUploadThreads(vo, false);//清除进度记录，保留上传线程池
        this.handler = handler;
        if(!type.equalsIgnoreCase("uploadNewFile")) {//断点续传
            String filePath = vo.getFilePath();
            //从数据库查询上传记录，操作为续传操作
            List<DocVO> recordList = dbManager.getUploadRecordList(filePath, vo.getServiceURL(), vo.getHw_doc_size());
            // Records are scanned in order. Finished ones are skipped but still become vo, so if
            // all are finished vo ends as the last record; an empty list leaves the passed-in vo
            // and its read point.
            for(int i = 0; i < recordList.size(); i++) {
                DocVO docVo = recordList.get(i);
                if(docVo.getUpload_status() != 1) {
                    //如果已读点为-1则不需要获取服务端上传文件长度,从0开始上传
                    if(Long.valueOf(-1L).equals(docVo.getHaveReadPoint())){//空文件直接上传
                        vo = docVo;
                        vo.setHaveReadPoint(0L);
                        break;
                    }
                    //从后台获取指定文件上传长度
                    docVo.setMethodname("getFileLength");
                    long uploadedSize = 0;
                    if(thread != null && !thread.isPause()) {
                        // Asks the server, with methodname getFileLength, how much of the file it
                        // already holds.
                        HashMap<String, Object> responseMap = BkHttpRequest.requestPost(mContext, docVo.getServiceURL(), getRequestParam(docVo));
                        if(responseMap != null){
                            String result = (String)responseMap.get("result");
                            LogTools.d("----getUploadedFileLength----", "result="+result);
                            int resultCode = (Integer)responseMap.get("code");
                            if(resultCode == 200) {
                                // currentSize becomes the next read point; with no response or a
                                // code other than 200, the read point stays 0.
                                uploadedSize = (Integer)UploadTool.getFieldValue(result, "currentSize", 0);
                                
                                LogTools.d("---getUploadedFileLength---", "uploadedSize:"+uploadedSize);
                            } else {
                                // A code other than 200 is reported to handler with what 0, and
                                // the upload still continues below from 0.
                                docVo.setError_code(resultCode);
                                docVo.setError_message(result);
                                
                                //上传失败回调
                                sendCallbackMessage(this.handler, 0, docVo);
            
                            }
                            
                        }
                    }
                    
                    //将下一个可执行的上传点记录在docVo中方便上传调用。
                    docVo.setHaveReadPoint(uploadedSize);
                    vo = docVo;
                    break;
                } else {//已经上传完的记录不再上传，继续获取下一个上传记录。
                    vo = docVo;
                    continue;
                }
                
            }
            
        } else {
            //从头开始上传
            vo.setHaveReadPoint(0L);
            // A fresh upload saves its methodname in the file record, so a later resume knows
            // which step it reached.
            dbManager.updateFileRecord(vo, new String[]{"methodname"}, new String[]{vo.getMethodname()});
        }
        
        // The percentage is, for example, 25 for a read point of 250 in a file whose size is 1000.
        updateProgressInCache(vo,vo.getHaveReadPoint());
        //计算文件已上传进度百分比
        vo.setUpload_progress(toPercent(vo.getHaveReadPoint(),vo.getHw_doc_size()));
       
        this.dispatchUpload(vo);
        
    }
    
    
    private void dispatchUpload(final DocVO vo) {
        //如果read pos等于文件长度，直接返回上传成功
        if(vo.getHaveReadPoint() == Long.parseLong(vo.getHw_doc_size())) {
            // When the read point equals the size, nothing is left to send, so progress goes
            // straight to 98 and the file check starts.
            sendProgressCallback(vo,98);
            startFileCheck(vo);
        } else {
            // The remaining range runs from the read point to hw_doc_size, for example 400 to 1000
            // for a 1000-byte file.
            vo.setMethodname("uploadFile");
        //保存文件开始上传位置
        long startPosition = vo.getHaveReadPoint();
        long endPosition = Long.parseLong(vo.getHw_doc_size());
        vo.setStartPosition(startPosition);
        vo.setEndPosition(endPosition);
        LogTools.i("--MPSingleUploader--", "startPosition:"+startPosition +",endPosition:"+endPosition);
        
        ProgressThread progressThread = new ProgressThread(vo);
        // The progress and upload threads share the pool key, so removeUploadThreads can drop
        // both.
        uploadProgressThreadPool.put(getThreadPoolKey(vo), progressThread);
        progressThread.start();
        
        //上传线程，已经记录上传进度，上传完成后只需要调用发送完成通知
        UploadThread myThread = new UploadThread(mContext, (DocVO) vo.clone(),handler, new BkHttpRequest.FileUploadloadDelegate(){
            
            @Override
            public void uploadloadProgressed(Long readPoint) {
                threadProgress(vo,readPoint);
                }
        });
        
        uploadingThreadPool.put(getThreadPoolKey(vo), myThread);
        myThread.start();
        }

    }

    
    /**
     * 上传线程失败回调方法
     */
    @Override
    protected void threadFailedCallback(Message msg) {
    
        DocVO vo = msg.obj instanceof DocVO ? (DocVO)msg.obj : null;
        
        // Messages for keys no longer in uploadingThreadPool, after success, cancel or final
        // failure, are ignored.
        if(vo == null ||
                !uploadingThreadPool.containsKey(getThreadPoolKey(vo))) {
            return;
        }
        LogTools.e("--MPSingleUploader", "-------threadFailedCallback,error_code:"+vo.getError_code());
        //重新获取用户token
        if(vo.getError_message().indexOf("EDM-0907") != -1) {
            if(retryCount <= 3) {//有限次重试
                EDMBkFileUploader fileUploader = new EDMBkFileUploader(mContext);
                // The token request answers later on this handler, which URL-encodes the new token
                // and sets it on BkHttpRequest; dispatchUpload below runs without waiting for it.
                fileUploader.getUserToken(new Handler(){

                    @Override
                    public void handleMessage(Message msg) {
                        if(msg.what == RequestTokenThread.SUCCESS_GET_TOKEN) {                            
                            String userToken = (String)msg.obj;
                            //获取到token，更新上传token
                            try {
                                String newUserToken = URLEncoder.encode(userToken, "UTF-8");
                                BkHttpRequest.setUploadToken(newUserToken);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }  
                        }
                        super.handleMessage(msg);
                    }
                });
                dispatchUpload(vo);
                retryCount++;
                return;
            }
            // Past the limit the counter resets, so the next failure starts again from zero
            // retries.
            retryCount = 0;
        }
        //错误回调
        //完全失败回调上层客户端
        interruptSendProgress(vo);
        
        // Progress sending stops first, then failedUpload saves state and clears the pools, and
        // the final failure reaches mResultBackHanlder.
        failedUpload(vo);
        
        sendCallbackMessage(mResultBackHanlder, UPLOAD_AS_RESULT_FAILED, vo);
        
        
    }

    /**
     * 上传线程成功回调方法
     */
    @Override
    protected void threadSuccessedCallback(Message msg) {

        DocVO vo = msg.obj instanceof DocVO ? (DocVO)msg.obj : null;
        
        if(vo == null ||
                !uploadingThreadPool.containsKey(getThreadPoolKey(vo))) {
            return;
        }
        
        //上传线程完成，改变任务标识为完成
        vo.setUpload_status(1);
        
        //删除当前上传线程
        removeUploadThreads(vo, true);  
        // The pools were cleared with upload set to true, so a late failure message for this key
        // is ignored.
        retryCount = 0;
        LogTools.d(logTag2, "--------------线程执行完毕");
        
        startFileCheck(vo);

    }
    
    
    private void startFileCheck(DocVO vo) {
        
      //启动单独的checkFile线程
        BkUploadThread checkFileThread = new BkUploadThread(vo);
        // Methodname is set to checkFile and saved before the thread starts, so a failure during
        // the check is recorded as being in that step.
        vo.setMethodname("checkFile");
        //保存执行方法
        dbManager.updateFileRecord(vo, new String[]{"methodname"}, new String[]{vo.getMethodname()});
        checkFileThread.start();
        
    }
    
    
    /**
     * 取消上传
     */
    @Override
    public void cancelUpload(DocVO docVo) {
        //读取文件上传记录
        List<DocVO> docList = dbManager.getUploadRecordList(docVo.getFilePath(), docVo.getServiceURL(), docVo.getHw_doc_size());
        String pool_key = getThreadPoolKey(docVo);
        // Without a pool entry the upload has already ended, and the cancel does nothing.
        if(!uploadingThreadPool.containsKey(pool_key)) {
            //如果当前上传线程已经完成，则忽略此次请求
            return;
        }
        if(docList.size() > 0) {
            // The first database record for the file stands for the upload when interrupting and
            // saving its state.
            DocVO pauseDoc = docList.get(0);
            interruptThread(pauseDoc);
            
            failedUpload(pauseDoc);
        }

    }
    
    /**
     * 最终上传失败回调方法
     * @param docVo
     */
    @Override
    protected void failedUpload(DocVO docVo) {
        
        boolean readPoint = false;
        docVo.setUpload_status(0);
        //如果中断上传时正在执行文件上传接口，则只记录上传状态和执行方法，否则同时记录上传点。
        if(docVo.getMethodname().equalsIgnoreCase("uploadFile")) {
            this.dbManager.updateFileRecord(docVo, new String[]{"upload_status", "methodname"}, new String[]{docVo.getUpload_status()+"", docVo.getMethodname()});
            LogTools.d("-----failedUpload-----", "uploadFile failure,update havereadpoint and status");
        } else {
            // A checkFile failure on a record with read point -1 is sent to createEmptyFile when
            // the message holds EDM-0905, and otherwise back to uploadFile; only the first case
            // resumes at once.
            if(docVo.getMethodname().equalsIgnoreCase("checkFile")
                    && Long.valueOf(-1L).equals(docVo.getHaveReadPoint())) {
                if(docVo.getError_message().indexOf("EDM-0905") != -1) {
                    docVo.setMethodname("createEmptyFile");
                    readPoint = true;
                } else {
                    docVo.setMethodname("uploadFile");
                }
                LogTools.d("-----checkFileFailure-----", "update read point-------"+docVo.getHaveReadPoint()+",or reupload.");
                
            } 
            
            // This branch also clears hw_doc_id and saves the read point along with the status and
            // step.
            this.dbManager.updateFileRecord(docVo, new String[]{"upload_status","hw_doc_id", "methodname","havereadpoint"}, new String[]{docVo.getUpload_status()+"", null, docVo.getMethodname(), docVo.getHaveReadPoint()+""});
            LogTools.d("-----failedUpload-----", "set upload status----->failure,and save read point.");
        }
        removeUploadThreads(docVo, true);
        // Resuming happens only after the pools for this key have been cleared.
        if(readPoint) {
            resumeUpload(docVo);
        }

    }
        
    private void removeUploadThreads(DocVO docVo, boolean upload) {
        String pool_key = getThreadPoolKey(docVo);
        uploadProgressThreadPool.remove(pool_key);
        uploadProgressMap.remove(pool_key);
        // With upload false the uploading entry stays, so callbacks for this key still pass their
        // pool checks.
        if(upload) {
            uploadingThreadPool.remove(pool_key);
        }
    }
    
    /**
     * 计算上传文件百分比
     * @param haveReadPoint 已经上传的文件长度
     * @param docSize 文件总大小
     * @return 百分比
     */
    private static int toPercent(long haveReadPoint, String docSize) {           
        // Float division followed by truncation: 250 of size "1000" gives 25; docSize must parse
        // as a long.
        return (int)(((float)haveReadPoint)/Long.parseLong(docSize)*100); 
        
    }
    
    /**
     * 线程，用于向客户端发送上传进度
     */
    protected class ProgressThread extends BaseThread {
            
        //上传文档对象
        private DocVO docVo = null;
               
        public ProgressThread(DocVO docVo) {
            this.docVo = docVo;
        }
        
        /**
         * Progress is simulated, not measured. The step is a 500 KB read's share of the file,
         * capped at 10, or 10 when that share truncates to 0. For 10,000,000 bytes the step is 5;
         * for 1,000,000 bytes it is 51, capped to 10.
         */
        @Override
        public void run() {
          //WLAN单次读取字节数
            int readByte = 1024 * 500;
            
            int percent = toPercent(readByte, docVo.getHw_doc_size());
            if(percent > 0) {
                percent = Math.min(10, percent);
            } else {//当percent等于0时，赋给percent一个常量值10
                percent = 10;
            }
            // Counting starts 2 points above the progress the DocVO already holds.
            int i = docVo.getUpload_progress() + 2;
            LogTools.i("--upload progress--", "----init--" + i);
            // Ends at 98, when paused, or when the network is gone.
            while (i < 98 && !isPause() && Commons.getConnectivityIsAvailable(mContext)) {
                try {
                    
                    Thread.sleep(1000);
                    i += percent;
                    // Values of 98 and above are never sent from this loop.
                    if(i < 98 && !isPause()) {
                        LogTools.i("--upload progress--", "---------------------" + i);
                        sendProgressCallback(docVo,i);
                    }
                    
                } catch (InterruptedException e) {
                    
                    // An interrupt marks this thread paused, which ends the loop at its next
                    // check.
                    BaseThread thread = (BaseThread) Thread.currentThread();
                    thread.pause();
                    
                }
            }
            super.run();
            
        }
        
    }

}
