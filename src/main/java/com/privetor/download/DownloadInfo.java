/*
 * Holds one thread's share of a download as plain mutable fields that match a tb_filedowninfo row:
 * the URL, thread id, block length, inclusive start and end offsets and bytes already fetched.
 */
package com.privetor.download;

public class DownloadInfo {
    private String downLoadUrl;
    private int threadId;
    /**
     * Block length; the test rows set it to endPos - startPos + 1, so 500 to 1199 gives 700.
     */
    private long block;
    private long startPos;
    private long endPos;
    /**
     * Bytes this thread has fetched, read from the downlength column.
     */
    private long downPos;

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public long getBlock() {
        return block;
    }

    public void setBlock(long block) {
        this.block = block;
    }

    public long getStartPos() {
        return startPos;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public void setEndPos(long endPos) {
        this.endPos = endPos;
    }

    public long getDownPos() {
        return downPos;
    }

    public void setDownPos(long downPos) {
        this.downPos = downPos;
    }
}
