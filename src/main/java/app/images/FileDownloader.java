/*
 * Downloads one URL into a file on a background thread and reports start, progress and completion
 * on the main thread through DownloadCallback. download posts onStart, then submits the transfer
 * to a single-thread executor, so several calls run one after another in submission order. cancel
 * sets a volatile flag that the copy loop checks after each read and interrupts the latest
 * submitted task; a cancelled or failed transfer deletes the partial file. release cancels and
 * shuts the executor down, after which download can no longer submit work.
 */
package app.images;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileDownloader {
    public static final String TAG = "FileDownloader";
    /**
     * Size of both the BufferedInputStream and the copy buffer, so each loop pass moves at most
     * 8192 bytes.
     */
    public static final int BUFFER_SIZE = 8 * 1024; // 8KB buffer
    public static final int CONNECT_TIMEOUT_MS = 15000; // 15 segundos
    /**
     * Applies to each blocking read, not to the whole transfer, so a slow but steady download does
     * not time out.
     */
    public static final int READ_TIMEOUT_MS = 30000; // 30 segundos - para reads individuais
    /**
     * Volatile so a cancel from the main thread is seen by the worker loop without extra locking.
     */
    public volatile boolean cancelled = false;
    public final ExecutorService executor;
    public final Handler mainHandler;
    /**
     * Future of the most recent download only; cancel interrupts that one.
     */
    public Future<?> downloadTask;
    
    /**
     * Every method is invoked on the main thread through mainHandler, never on the worker.
     */
    public interface DownloadCallback {
        void onStart();
        // progress: 0..100
        void onProgress(int progress);
        // success: true if OK, false if error; errorMessage null if success
        void onComplete(boolean success, String errorMessage);
    }
    
    public FileDownloader() {
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main Looper explicitly, so callbacks reach the main thread whatever thread
        // builds the downloader.
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    public void cancel() {
        cancelled = true;
        if (downloadTask != null && !downloadTask.isDone()) {
            downloadTask.cancel(true);
        }
    }
    
    public void download(final String urlString, final File outputFile, final DownloadCallback callback) {
        // Reset here, so a cancel issued before this call does not stop the new download.
        cancelled = false;
        if (callback != null) {
            // Posted before submitting, so onStart is queued on the main thread ahead of any
            // progress or completion post from this download.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }
        
        downloadTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                URLConnection connection = null;
                String errorMessage = null;
                boolean success = false;
                
                try {
                    URL url = new URL(urlString);
                    connection = url.openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    connection.connect();
                    
                    // -1 when the server sends no length, in which case only onStart and
                    // onComplete are reported, with no progress.
                    int fileLength = connection.getContentLength();
                    Log.d(TAG, "File length: " + fileLength + " bytes");
                    
                    // Reads through the same connection that supplied fileLength, with its timeouts.
                    inputStream = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                    
                    // Garantir que o diretório pai existe
                    File parentDir = outputFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        // The result of mkdirs is not checked; if the directory cannot be made,
                        // the FileOutputStream constructor throws and the catch handles it.
                        parentDir.mkdirs();
                    }
                    
                    outputStream = new FileOutputStream(outputFile);
                    
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long totalRead = 0;
                    int bytesRead;
                    int lastProgress = -1;
                    
                    // read runs before the flag check, so when cancel arrives the chunk just read
                    // is dropped rather than written.
                    while ((bytesRead = inputStream.read(buffer)) != -1 && !cancelled) {
                        totalRead += bytesRead;
                        outputStream.write(buffer, 0, bytesRead);
                        
                        if (fileLength > 0 && callback != null) {
                            // Computed in long so totalRead * 100 cannot overflow on large files;
                            // 4096 of 10000 bytes gives 40.
                            final int progress = (int) (totalRead * 100 / fileLength);
                            // Posting only when the whole percent changes caps progress posts at
                            // 101 per download, however small the chunks.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(progress);
                                    }
                                });
                            }
                        }
                    }
                    
                    // Reached after end of stream or after a cancel; the flag tells which.
                    if (cancelled) {
                        errorMessage = "Download cancelado";
                        Log.d(TAG, "Download cancelled");
                        // Remover arquivo parcial ao cancelar
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                    } else {
                        outputStream.flush();
                        success = true;
                        Log.d(TAG, "Download completed successfully: " + outputFile.getPath());
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupt from cancel(true), lands here;
                    // errorMessage is the exception message, which may be null.
                    Log.e(TAG, "Error downloading file from " + urlString, e);
                    errorMessage = e.getMessage();
                    // Limpar arquivo parcial em caso de erro
                    if (outputFile != null && outputFile.exists()) {
                        outputFile.delete();
                    }
                } finally {
                    // Runs on success, failure and cancel alike, so streams are closed and
                    // onComplete is posted on every path that reaches it.
                    try {
                        if (outputStream != null) outputStream.close();
                        if (inputStream != null) inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing streams", e);
                    }
                    
                    if (callback != null) {
                        // Copied into finals because the anonymous Runnable can only capture
                        // effectively final locals.
                        final boolean finalSuccess = success;
                        final String finalError = errorMessage;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete(finalSuccess, finalError);
                            }
                        });
                    }
                }
            }
        });
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * After shutdown, a further download call makes executor.submit throw
     * RejectedExecutionException, though its onStart has already been posted.
     */
    public void release() {
        cancel();
        executor.shutdown();
    }
}
