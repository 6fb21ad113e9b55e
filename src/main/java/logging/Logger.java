package logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;


/**
 * The app's logger. Every message goes to logcat through {@link Log} and, while a log file is open, to a log file in
 * the app's files dir (folder {@value #LOG_DIR}, one file {@code <name>.log} per log, older runs rotated to
 * {@code <name>.<n>.log}).
 * <p>
 * Levels are those of {@link Log} ({@link Log#VERBOSE} = 2 ... {@link Log#ASSERT} = 7); a level of 8 switches an output
 * off.
 */
public final class Logger
{
	private static final String LOG_DIR = "logs";
	private static final String SUFFIX = ".log";

	/** Destination mode: write to the log file only. */
	private static final int MODE_FILE = 1;
	/** Destination mode: write to the log file and to logcat. */
	private static final int MODE_FILE_AND_LOGCAT = 2;

	private static int sFileLevel = 8;
	private static int sLogcatLevel = Log.VERBOSE;
	private static int sMode = MODE_FILE_AND_LOGCAT;
	private static int sRotationCount = 20;
	private static long sMaxFileSize = 0;

	private static File sLogFile;
	private static Writer sWriter;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);


	private Logger()
	{
	}


	/* ---------------------------------------------------------------- logging */

	private static void write(int level, String tag, String msg, Throwable t)
	{
		if (msg == null)
		{
			msg = "null";
		}
		boolean toFile;
		synchronized (Logger.class)
		{
			toFile = sWriter != null && level >= sFileLevel;
		}
		if (level >= sLogcatLevel && (sWriter == null || sMode != MODE_FILE))
		{
			Log.println(level, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
		}
		if (toFile)
		{
			writeToFile(level, tag, msg, t);
		}
	}


	private static synchronized void writeToFile(int level, String tag, String msg, Throwable t)
	{
		if (sWriter == null)
		{
			return;
		}
		try
		{
			StringBuilder line = new StringBuilder(64 + msg.length());
			line.append(DATE_FORMAT.format(new Date())).append(' ').append(levelChar(level)).append('/').append(tag).append(": ").append(msg)
				.append('\n');
			if (t != null)
			{
				StringWriter trace = new StringWriter();
				t.printStackTrace(new PrintWriter(trace));
				line.append(trace).append('\n');
			}
			sWriter.write(line.toString());
			sWriter.flush();
			if (sMaxFileSize > 0 && sLogFile.length() > sMaxFileSize)
			{
				// start over with a fresh file, keeping the full one as the newest old copy
				sWriter.close();
				rotate(sLogFile.getParentFile(), baseName(sLogFile.getName()));
				sWriter = new FileWriter(sLogFile, false);
			}
		}
		catch (IOException e)
		{
			Log.e("Logger", "can't write to log file " + sLogFile, e);
		}
	}


	private static char levelChar(int level)
	{
		switch (level)
		{
			case Log.VERBOSE:
				return 'V';
			case Log.DEBUG:
				return 'D';
			case Log.INFO:
				return 'I';
			case Log.WARN:
				return 'W';
			case Log.ERROR:
				return 'E';
			default:
				return 'A';
		}
	}


	public static void trace(String tag, String msg)
	{
		write(Log.VERBOSE, tag, msg, null);
	}


	public static void trace(String tag, String msg, Throwable t)
	{
		write(Log.VERBOSE, tag, msg, t);
	}


	public static void verbose(String tag, String msg)
	{
		write(Log.VERBOSE, tag, msg, null);
	}


	public static void verbose(String tag, String msg, Throwable t)
	{
		write(Log.VERBOSE, tag, msg, t);
	}


	public static void v(String tag, String msg)
	{
		write(Log.VERBOSE, tag, msg, null);
	}


	public static void v(String tag, String msg, Throwable t)
	{
		write(Log.VERBOSE, tag, msg, t);
	}


	public static void debug(String tag, String msg)
	{
		write(Log.DEBUG, tag, msg, null);
	}


	public static void debug(String tag, String msg, Throwable t)
	{
		write(Log.DEBUG, tag, msg, t);
	}


	public static void d(String tag, String msg)
	{
		write(Log.DEBUG, tag, msg, null);
	}


	public static void log(String tag, String msg)
	{
		write(Log.DEBUG, tag, msg, null);
	}


	public static void log(String tag, String msg, Throwable t)
	{
		write(Log.DEBUG, tag, msg, t);
	}


	public static void info(String tag, String msg)
	{
		write(Log.INFO, tag, msg, null);
	}


	public static void info(String tag, String msg, Throwable t)
	{
		write(Log.INFO, tag, msg, t);
	}


	public static void i(String tag, String msg)
	{
		write(Log.INFO, tag, msg, null);
	}


	public static void notice(String tag, String msg)
	{
		write(Log.INFO, tag, msg, null);
	}


	public static void notice(String tag, String msg, Throwable t)
	{
		write(Log.INFO, tag, msg, t);
	}


	public static void warn(String tag, String msg)
	{
		write(Log.WARN, tag, msg, null);
	}


	public static void warn(String tag, String msg, Throwable t)
	{
		write(Log.WARN, tag, msg, t);
	}


	public static void warning(String tag, String msg)
	{
		write(Log.WARN, tag, msg, null);
	}


	public static void warning(String tag, String msg, Throwable t)
	{
		write(Log.WARN, tag, msg, t);
	}


	public static void w(String tag, String msg)
	{
		write(Log.WARN, tag, msg, null);
	}


	public static void warnException(String tag, String msg, Throwable t)
	{
		write(Log.WARN, tag, msg, t);
	}


	public static void error(String tag, String msg)
	{
		write(Log.ERROR, tag, msg, null);
	}


	public static void error(String tag, String msg, Throwable t)
	{
		write(Log.ERROR, tag, msg, t);
	}


	public static void e(String tag, String msg)
	{
		write(Log.ERROR, tag, msg, null);
	}


	public static void e(String tag, String msg, Throwable t)
	{
		write(Log.ERROR, tag, msg, t);
	}


	public static void logFailure(String tag, String msg, Throwable t)
	{
		write(Log.ERROR, tag, msg, t);
	}


	public static void fatal(String tag, String msg, Throwable t)
	{
		write(Log.ASSERT, tag, msg, t);
	}


	public static void critical(String tag, String msg, Throwable t)
	{
		write(Log.ASSERT, tag, msg, t);
	}


	/* ---------------------------------------------------------------- settings */

	/**
	 * Sets the lowest level that is written to the log file (8 writes nothing).
	 */
	public static synchronized void setLogLevel(int level)
	{
		sFileLevel = level;
	}


	public static void setLogLevel(Context context, int level)
	{
		setLogLevel(level);
	}


	public static void setLevel(int level)
	{
		setLogLevel(level);
	}


	public static void setFileLogLevel(int level)
	{
		setLogLevel(level);
	}


	/**
	 * Sets the lowest level that goes to logcat.
	 */
	public static synchronized void setLogcatLevel(int level)
	{
		sLogcatLevel = level;
	}


	/**
	 * Sets where messages go while a log file is open: 1 to the file only, 2 to the file and logcat.
	 */
	public static synchronized void setLogDestinations(int mode)
	{
		sMode = mode == MODE_FILE ? MODE_FILE : MODE_FILE_AND_LOGCAT;
	}


	public static void setLogTarget(int mode)
	{
		setLogDestinations(mode);
	}


	public static void setLogMode(int mode)
	{
		setLogDestinations(mode);
	}


	public static void setFlags(int mode)
	{
		setLogDestinations(mode);
	}


	public static void enableHandlers(int mode)
	{
		setLogDestinations(mode);
	}


	/**
	 * Stops file logging and lets only messages of the given level and above go to logcat.
	 */
	public static void disableHandlers(int level)
	{
		try
		{
			closeLogFile();
		}
		catch (IOException e)
		{
			Log.e("Logger", "can't close log file", e);
		}
		setLogcatLevel(level);
	}


	/**
	 * Sets how many older copies of each log are kept when a log is opened anew.
	 */
	public static synchronized void setRotationCount(int count)
	{
		sRotationCount = Math.max(count, 0);
	}


	public static void setLimit(int count)
	{
		setRotationCount(count);
	}


	public static void setMaxFiles(int count)
	{
		setRotationCount(count);
	}


	/**
	 * Sets how many older copies of each log are kept and removes those beyond that number now.
	 */
	public static synchronized void setLogFileCount(Context context, int count)
	{
		setRotationCount(count);
		File[] files = logDir(context).listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			int copy = copyNumber(file.getName());
			if (copy > sRotationCount)
			{
				file.delete();
			}
		}
	}


	/**
	 * Sets the size in MiB at which the open log file is rotated (0 for no limit).
	 */
	public static synchronized void setMaxFileSize(int mebibytes)
	{
		sMaxFileSize = mebibytes * 1024L * 1024L;
	}


	/* ---------------------------------------------------------------- log files */

	private static File logDir(Context context)
	{
		File dir = new File(context.getFilesDir(), LOG_DIR);
		dir.mkdirs();
		return dir;
	}


	/**
	 * Returns the name of a log without the copy number and suffix.
	 */
	private static String baseName(String fileName)
	{
		String name = fileName.endsWith(SUFFIX) ? fileName.substring(0, fileName.length() - SUFFIX.length()) : fileName;
		int dot = name.lastIndexOf('.');
		if (dot > 0 && copyNumber(fileName) > 0)
		{
			name = name.substring(0, dot);
		}
		return name;
	}


	/**
	 * Returns the copy number of an older log file ({@code <name>.<n>.log}), 0 for the current one.
	 */
	private static int copyNumber(String fileName)
	{
		if (!fileName.endsWith(SUFFIX))
		{
			return 0;
		}
		String name = fileName.substring(0, fileName.length() - SUFFIX.length());
		int dot = name.lastIndexOf('.');
		if (dot < 0)
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(name.substring(dot + 1));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}


	/**
	 * Moves {@code <name>.log} to {@code <name>.1.log}, {@code <name>.1.log} to {@code <name>.2.log} and so on, dropping
	 * the copies beyond the rotation count.
	 */
	private static void rotate(File dir, String name)
	{
		for (int i = sRotationCount; i >= 0; --i)
		{
			File from = new File(dir, i == 0 ? name + SUFFIX : name + "." + i + SUFFIX);
			if (!from.exists())
			{
				continue;
			}
			if (i >= sRotationCount)
			{
				from.delete();
			}
			else
			{
				File to = new File(dir, name + "." + (i + 1) + SUFFIX);
				to.delete();
				from.renameTo(to);
			}
		}
	}


	/**
	 * Opens the log file {@code <name>.log}. Unless {@code append} is set, the existing file is kept as an older copy and
	 * a new file is started.
	 */
	public static synchronized void openLogFile(Context context, String name, boolean append) throws IOException
	{
		closeLogFile();
		File dir = logDir(context);
		if (!append)
		{
			rotate(dir, name);
		}
		sLogFile = new File(dir, name + SUFFIX);
		sWriter = new FileWriter(sLogFile, append);
	}


	public static void openLogFile(Context context, String name) throws IOException
	{
		openLogFile(context, name, false);
	}


	public static void openLog(Context context, String name, boolean append) throws IOException
	{
		openLogFile(context, name, append);
	}


	public static void open(Context context, String name, boolean append) throws IOException
	{
		openLogFile(context, name, append);
	}


	public static void enableFileLog(Context context, String name) throws IOException
	{
		openLogFile(context, name, false);
	}


	public static synchronized void closeLogFile() throws IOException
	{
		if (sWriter != null)
		{
			Writer writer = sWriter;
			sWriter = null;
			sLogFile = null;
			writer.close();
		}
	}


	public static void closeLog() throws IOException
	{
		closeLogFile();
	}


	public static void close() throws IOException
	{
		closeLogFile();
	}


	/**
	 * Returns the names of all log files, newest first.
	 */
	public static String[] listLogFiles(Context context)
	{
		File[] files = logDir(context).listFiles();
		if (files == null)
		{
			return new String[0];
		}
		Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; ++i)
		{
			names[i] = files[i].getName();
		}
		return names;
	}


	/**
	 * Opens the log file with the given file name (as {@link #listLogFiles(Context)} returns it) for reading.
	 */
	public static InputStream openLogStream(Context context, String fileName) throws IOException
	{
		synchronized (Logger.class)
		{
			if (sWriter != null)
			{
				sWriter.flush();
			}
		}
		return new FileInputStream(new File(logDir(context), fileName));
	}


	public static InputStream openLogFileInput(Context context, String fileName) throws IOException
	{
		return openLogStream(context, fileName);
	}


	public static InputStream readLogFile(Context context, String fileName) throws IOException
	{
		return openLogStream(context, fileName);
	}
}
