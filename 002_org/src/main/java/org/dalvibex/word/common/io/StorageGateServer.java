/*
 * Defines the calls a remote storage service channel must offer: fetching a file by path, id,
 * length and MD5, saving with a ResponseContext, returning report data, and building a download
 * URL. StorageGate keeps one of these in its storageGateServer field. Its overloads match
 * StorageGate's own getInputStream, save and callBackReportData overloads.
 */
package org.dalvibex.word.common.io;

import java.io.IOException;
import java.io.InputStream;

import org.dalvibex.eureka.dto.ResponseContext;
import org.dalvibex.eureka.dto.ResponseReportData;
import org.dalvibex.eureka.dto.TopicTypeResultInfo;

public interface StorageGateServer {
	
	public InputStream getInputStream(String relativePath,String fileId,int fileLength, String md5) throws IOException ;
	
	public InputStream getInputStream(String relativePath,String fileId,int fileLength, String md5,String fileAuth, String sourceSystem ) throws IOException ;
	
	/**
	 * Same as the six-argument form plus the tryToUFMS flag. In StorageGate's default overload
	 * this flag is ignored.
	 */
	public InputStream getInputStream(String relativePath,String fileId,int fileLength, String md5,String fileAuth, String sourceSystem ,boolean tryToUFMS) throws IOException ;
	
	public void save(String relativePath, InputStream uploadedFile ,ResponseContext respContx) throws IOException ;
	
	/**
	 * 回调保存表格数据
	 * @return
	 * @throws IOException 
	 */
	public ResponseReportData callBackReportData(TopicTypeResultInfo trinfo) throws IOException ;
	
	public ResponseReportData callBackReportData(TopicTypeResultInfo trinfo,String tempURL) throws IOException ;
	
	public String getDownloadUrl(String fileName);
	
}
