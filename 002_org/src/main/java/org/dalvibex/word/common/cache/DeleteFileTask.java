/*
 * Periodic task that deletes each file listed by the context's removable files, then sweeps that
 * file's directory of anything last modified at least five minutes before the run.
 */
package org.dalvibex.word.common.cache;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.moniter.MonitorAction;

/**
 * 删除文件定时任务。
 */
public class DeleteFileTask implements MonitorAction {
	private ServerContext context;
	private long period = 60 * 1000; // 缺省一分钟定时监视

	public DeleteFileTask(ServerContext factory) {
		this.context = factory;
	}

	@Override
	public long getPeriod() {
		return period;
	}

	@Override
	public void setPeriod(long period) {
		// Values below 1 become 5000, not the one-minute default.
		this.period = period < 1 ? 5000 : period;
	}

	/**
	 * 删除文件，并删除同一目录下5分钟前修改的文件
	 */
	@Override
	public void run() {
		if (context != null) {
			List<RemovableFile> removableFiles = context.getRemovableFiles();
			Date invalidTime = new Date();
			invalidTime.setTime(invalidTime.getTime() - TimeUnit.MINUTES.toMillis(5));
			// This is the cutoff in epoch ms: a run at 1,000,000 gives 700,000, so entries
			// modified at 700,000 or earlier are deleted.
			long time = invalidTime.getTime();
			for (RemovableFile rf : removableFiles) {
				try {
					File file = new File(rf.getFileName());
					// The directory sweep happens only when the listed file still exists.
					if (file.exists()) {
						File parent = file.getParentFile();
						file.delete(); // 先删除该文件
						for (File leftFile : parent.listFiles()) {
							// 删除5分钟前修改的文件
							if (leftFile.lastModified() <= time) {
								leftFile.delete();
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
