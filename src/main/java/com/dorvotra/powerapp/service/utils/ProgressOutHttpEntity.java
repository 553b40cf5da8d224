/*
 * Wraps an HTTP entity so that writing it out reports upload progress. writeTo sends the body
 * through a CountingOutputStream, which calls onTransferred after each write. onTransferred adds
 * the bytes to a running total and passes the percentage of nTotalSize to the FileProcess. Both
 * the FileProcess and a nonzero total size must be set before the entity is written, or
 * onTransferred throws.
 */
package com.dorvotra.powerapp.service.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * A wrapped {@link HttpEntity} object,
 * providing access to {@link OutputStream} and transfer the size of the data
 */
public class ProgressOutHttpEntity  extends HttpEntityWrapper  {
    private long nWrited = 0;
    private long nTotalSize;
    	
     private NetClient.FileProcess mProcess;
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
    	OutputStream os;

        // An outer stream that already counts is used as it is, so the same bytes are not counted
        // twice.
        if(outstream instanceof CountingOutputStream)
        	os = outstream;
        else
        	os = new CountingOutputStream(outstream,this);
        this.wrappedEntity.writeTo(os);
    }
 
    public void onTransferred(int length) {
    	nWrited += length;
        // With nTotalSize 4000 and 1000 bytes written so far, this reports 25; the integer
        // division truncates toward zero.
        mProcess.onProcess((int) (nWrited * 100 /nTotalSize));
    }
 
    public ProgressOutHttpEntity(final HttpEntity entity) {
        super(entity);
    }
    
    /**
     * Counting the data size
     */
    public static class CountingOutputStream extends FilterOutputStream {
 
    	private ProgressOutHttpEntity mProcess;
        private long transferred;
 
        CountingOutputStream(final OutputStream out,ProgressOutHttpEntity process) {
            super(out);
            mProcess = process;
            this.transferred = 0;
        }
 
        /**
         * FilterOutputStream's own array write would pass each byte to write(int). This override
         * writes the block in one call and reports it once.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            try {
            	out.write(b, off, len);
            } catch (IOException e) {
            
                throw e;
            }
            this.transferred += len;
            this.mProcess.onTransferred(len);
        }
 
        public void write(int b) throws IOException {
        	try {
            out.write(b);
        	}
        	catch(IOException e)
        	{
        		throw e;
        	}
            this.transferred++;
            
            mProcess.onTransferred(1);
        }
    }

	public NetClient.FileProcess getmProcess() {
		return mProcess;
	}

	public void setmProcess(NetClient.FileProcess mProcess) {
		this.mProcess = mProcess;
	}

	public long getnTotalSize() {
		return nTotalSize;
	}

	public void setnTotalSize(long nTotalSize) {
		this.nTotalSize = nTotalSize;
	}


}
