/*
 * Keeps redo logs as pipe-separated text lines in a "redo" folder under the report home, one file
 * per prefix and day, named prefix + instance id + "_" + yyyyMMdd + ".log". The append methods
 * turn a record, or the redo log built by a request, into one line and add it to today's "redo_"
 * file, and appendSaveDB writes to a "redoSaveDB_" file instead. getRedoRecords reads yesterday's
 * and today's files for one prefix, merges lines that describe the same record, and returns those
 * never marked processed. Public methods are synchronized on the instance, and write errors go to
 * the DB write service instead of the caller.
 */
package org.dalvibex.word.common.protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.WordRequest;

import system.qizx.util.basic.PathUtil;

//重做日志记录: {前缀}{实例}_{日期}.log
public class OnlineLog {
	private static final FastDateFormat dateFormat;
	private static final Charset charset;
	
	static {
		synchronized(OnlineLog.class){
			dateFormat = FastDateFormat.getInstance("yyyyMMdd");
			charset = Charset.forName("UTF-8");
		}
	}

	public OnlineLog(ServerContext svrContext, final String instanceId) {
		serverContext = svrContext;
		// A null or empty instance id becomes "1", so every file name has an id part, for example
		// "redo_1_" followed by the day stamp.
		this.instanceId = StringUtils.isEmpty(instanceId) ? "1" : instanceId;
		// The folder is created here only on a best-effort basis, since a failure is just printed;
		// writeRecord checks and creates it again before each write.
		redoDir = PathUtil.makePath(svrContext.getReportHome(), "redo");
		try {
			File file = new File(redoDir);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取昨天和今天日志中未处理的重做记录.
	 * 
	 */
	public synchronized List<OnlineRecord> getRedoRecords(String prefix) throws IOException {
		// Calendar does the day arithmetic, so going back from the first of a month or year lands
		// on the correct previous day.
		Calendar pre = Calendar.getInstance();
		pre.setTime(new Date());
		pre.add(Calendar.DATE, -1);
		//累加昨天和今天的日志记录
		StringBuilder sb = new StringBuilder();
		// Keys and values are the same instance, so a lookup by an equal record returns the stored
		// one, which can then be updated in place.
		Map<OnlineRecord, OnlineRecord> map = new HashMap<>();
		readLogFile(sb.append(prefix).append(instanceId).append("_").append(dateFormat.format(pre.getTime())).append(".log").toString(), map);

		sb.setLength(0);
		// Steps the calendar from yesterday back to today, so the second file read is today's.
		pre.add(Calendar.DATE, 1);
		readLogFile(sb.append(prefix).append(instanceId).append("_").append(dateFormat.format(pre.getTime())).append(".log").toString(), map);
		
		ArrayList<OnlineRecord> result = new ArrayList<OnlineRecord>();
		// The result follows HashMap iteration order, not the order of lines in the files.
		for (OnlineRecord record : map.values()) {
			if (!record.isProcessed()) {
				result.add(record);
			}
		}
		return result;
	}
	
	/**
	 * A missing file adds nothing. The first line for a company/bulletin/validate key is stored as
	 * a copy, and later lines with that key can only switch it from waiting to processed; their
	 * time and request id are ignored.
	 */
	private void readLogFile(String logName, Map<OnlineRecord, OnlineRecord> map) throws IOException{
		File file = new File(PathUtil.makePath(redoDir, logName));
		if (!file.exists()) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
		try {
			String line;
			OnlineRecord record, tmp;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					// Adjacent separators count as one, so empty fields are dropped and a line
					// with an empty trailing request id still gives five tokens.
					String[] values = StringUtils.split(line, '|');
					
					//跳过格式错误的行
					if (values.length < 5) continue;
					
					record = new OnlineRecord();
					// requestTime|company|bulletinId|validateId|processed[|requestId]
					record.setRequestTime(values[0]);
					record.setCompany(values[1]);
					record.setBulletinId(values[2]);
					record.setValidateId(values[3]);
					// Only the text "1" marks the record processed; any other value leaves it
					// waiting.
					record.setProcessed(values[4]);
					if (values.length > 5) {
						record.setRequestId(values[5]);
					}
					
					tmp = map.get(record);
					if (tmp == null) {
						tmp = record.clone();
						map.put(tmp, tmp);
						continue;
					} else if (!tmp.isProcessed() && record.isProcessed()) {
						// For example, a waiting line from yesterday followed by a processed line
						// for the same key today leaves the record processed, so getRedoRecords
						// drops it.
						tmp.setProcessed(OnlineRecord.PROCESSED);
					}
				}
			}
			
			return;
		} finally {
			reader.close();
		}
	}

	public synchronized void append(OnlineRecord record) {
		try {
			if (record == null) {
				return;
			}
			writeRecord(record, "redo_");
		} catch (Exception e) {
			serverContext.getDbWriteService().occurException("Save redo file", e);
		}
	}

	/**
	 * 添加一条重生成记录.
	 */
	public synchronized void append(WordRequest record) {
		try {
			if (record == null) {
				return;
			}

			// A request that builds no redo log (null) leaves the file untouched.
			OnlineRecord log = record.createRedoLog();
			if (log != null) {
				writeRecord(log, "redo_");
			}
		} catch (Exception e) {
			serverContext.getDbWriteService().occurException("Save redo file", e);
		}
	}

	/**
	 * The day stamp is taken at the moment of writing, so records go to a new file after midnight.
	 * The file is opened in append mode, then closed again on every call.
	 */
	private synchronized void writeRecord(OnlineRecord log, String prefix) throws IOException {
		StringBuilder sb = new StringBuilder();
		String fileName = sb.append(prefix).append(instanceId).append("_").append(dateFormat.format(new Date())).append(".log")
				.toString();
		sb.setLength(0);
		String fileNamefull = PathUtil.makePath(redoDir, fileName);
		File file = new File(fileNamefull);
		if (!file.exists()) {
			// 目录不存在则自动创建
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		}
		FileOutputStream ostream = new FileOutputStream(file, true);
		try {
			// The field order must match the one readLogFile parses:
			// requestTime|company|bulletinId|validateId|processed|requestId.
			sb.append(log.getRequestTime()).append("|");
			sb.append(log.getCompany()).append("|");
			sb.append(log.getBulletinId()).append("|");
			sb.append(log.getValidateId()).append("|");
			sb.append(log.getProcessed()).append("|");
			String requestId = log.getRequestId();
			// A missing request id is written as nothing, so the line still ends with a separator
			// before the newline.
			sb.append(StringUtils.isEmpty(requestId) ? "" : requestId).append(XbrlEnviroment.NewLine);
			
			// The bytes are encoded in the same UTF-8 charset that readLogFile uses to decode
			// them.
			ostream.write(sb.toString().getBytes(charset));
			ostream.flush();
		} finally {
			ostream.close();
		}
	}

	private final String instanceId;

	private final ServerContext serverContext;

	private final String redoDir;

	/**
	 * These lines go to the "redoSaveDB_" files, which getRedoRecords reads only when it is given
	 * that prefix.
	 */
	public synchronized void appendSaveDB(WordRequest record) {
		try {
			if (record == null) {
				return;
			}

			OnlineRecord log = record.createRedoLog();
			if (log != null) {
				writeRecord(log, "redoSaveDB_");
			}
		} catch (Exception e) {
			serverContext.getDbWriteService().occurException("SaveDB redo file", e);
		}
	}
}
