/*
 * Performs one HTTP request on a worker thread started in the constructor, in two phases:
 * getContentSize connects and reads the declared length, then download reads exactly that many
 * bytes into memory. Callers post a job code in type and wake the worker under the object's
 * monitor. Results come back in volatile fields that callers poll, which read State_Doing while a
 * job runs and -1 on failure. close posts a cancel job, wakes the worker and joins it.
 */
package adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public final class AdaDownloader implements Runnable
{
	// defines
	public static final int State_Error				= -1;
	public static final int State_Doing				= -2;
	public static final int State_Unknow			= -3;
	/**
	 * Job codes placed in type; 0 means no job.
	 */
	private static final int Type_GetContentSize	= 1;
	private static final int Type_Download			= 2;
	private static final int Type_Cancel			= 3;

	// inner class
	private static class Downloader
	{
		private Proxy proxy;
		private String httpURL;
		private String args;
		private boolean post;
		private int cSize;
		/**
		 * Volatile so a polling thread sees read progress while download runs.
		 */
		private volatile int rSize;
		private HttpURLConnection connection;
		private InputStream is;

		public Downloader(String url)
		{
			httpURL = url;
			// The proxy is chosen once, when the Downloader is built.
			proxy = detectProxy();
		}

		/**
		 * Disconnects and closes the stream, which can make a read blocked in download fail and
		 * return null.
		 */
		public void cancel()
		{
			if(connection != null)
				connection.disconnect();
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(Exception exception)
				{
				}
				is = null;
			}
		}

		/**
		 * Requires a prior successful getContentSize, which opens the connection and sets cSize.
		 * Reads loop until cSize bytes have arrived, e.g. 400 then 600 for 1000; an early end of
		 * stream throws EOFException and yields null.
		 */
		public byte[] download()
		{
			try
			{
				is = connection.getInputStream();
				byte[] data;
				rSize = 0;
				data = new byte[cSize];
				while(rSize < cSize)
				{
					int offset = is.read(data, rSize, cSize - rSize);
					if(offset >= 0)
						rSize += offset;
					else
						throw new EOFException();
				}
				return data;
			}
			catch(Exception exception)
			{
				if(connection != null)
					connection.disconnect();
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch(Exception exception)
					{
					}
					is = null;
				}
			}
			return null;
		}

		public int getContentSize()
		{
			// For GET the args go into the URL: "a" with "x=1" becomes "a?x=1", and "a?y=2"
			// becomes "a?y=2&x=1". The field itself is changed, so each call appends again.
			if(!post && args != null && args.length() > 0)
				httpURL += (httpURL.lastIndexOf("?") == -1) ? ("?" + args) : ("&" + args);
			try
			{
				connection = (proxy != null) ? (HttpURLConnection)new URL(httpURL).openConnection(proxy) : (HttpURLConnection)new URL(httpURL).openConnection();
				connection.setRequestProperty("ContentType", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setUseCaches(false);
				connection.setDoInput(true);

				// For POST the args are sent as a UTF-8 body with a matching Content-Length.
				if(post && args != null && args.length() > 0)
				{
					byte[] postData = args.getBytes("utf-8");
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
					connection.connect();
					OutputStream os = connection.getOutputStream();
					os.write(postData);
					os.close();
				}
				else
				{
					connection.setRequestMethod("GET");
					connection.connect();
				}

				// Any status other than 200, or an unknown length of -1, disconnects and returns
				// -1.
				int responseCode = connection.getResponseCode();
				System.out.println("responseCode=" + responseCode);
				if(responseCode != HttpURLConnection.HTTP_OK)
					throw new RuntimeException();
				cSize = connection.getContentLength();
				System.out.println("contentSize=" + cSize);
				if(cSize == -1)
					throw new RuntimeException();
				return cSize;
			}
			catch(Exception exception)
			{
				if(connection != null)
					connection.disconnect();
				return -1;
			}
		}

		public int getReceiveSize()
		{
			return rSize;
		}

		public void setRequest(String args, boolean post)
		{
			this.args = args;
			this.post = post;
		}
	}

	// values
	private int type;
	private Downloader downloader;
	private Thread thread;
	private volatile int cSize			= State_Unknow;
	private volatile int rSize			= State_Unknow;
	private volatile byte[] content;
	private volatile boolean running		= true;

	// method
	public AdaDownloader(String url)
	{
		System.out.println("Create connect httpURL=" + url);
		HttpURLConnection.setFollowRedirects(true);
		downloader = new Downloader(url);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Returns an HTTP proxy only on an active mobile network that has a system default proxy host;
	 * otherwise it returns null. Needs AdaResource.context to be set.
	 */
	public static Proxy detectProxy()
	{
		ConnectivityManager manager = (ConnectivityManager)AdaResource.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			String host = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();
			if(null != host)
			{
				final InetSocketAddress sa = new InetSocketAddress(host, port);
				return new Proxy(Proxy.Type.HTTP, sa);
			}
		}
		return null;
	}

	/**
	 * Sends the request on the calling thread, blocking until the response status arrives, then
	 * drops the connection without reading the body.
	 */
	public static void httpNotify(String url)
	{
		HttpURLConnection.setFollowRedirects(true);
		Downloader dw = new Downloader(url);
		dw.getContentSize();
		dw.cancel();
	}

	/**
	 * The interrupt breaks the worker out of wait. Because running is now false, the worker takes
	 * the default branch, cancels the downloader and ends, and join waits for that.
	 */
	public void close()
	{
		type = Type_Cancel;
		running = false;
		try
		{
			thread.interrupt();
			thread.join();
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * Ignored while a download is already in progress; the previous content is cleared before the
	 * job is posted.
	 */
	public void download()
	{
		if(rSize != State_Doing)
		{
			content = null;
			rSize = State_Doing;
			synchronized(this)
			{
				type = Type_Download;
				notify();
			}
		}
	}

	public byte[] getContent()
	{
		return content;
	}

	/**
	 * The first call posts the job and returns State_Doing; later calls return the stored length
	 * or -1 once the worker has finished.
	 */
	public int getContentSize()
	{
		if(cSize == State_Unknow)
		{
			cSize = State_Doing;
			synchronized(this)
			{
				type = Type_GetContentSize;
				notify();
			}
		}
		return cSize;
	}

	/**
	 * Copies the worker's running byte count, which grows toward the content size while download
	 * runs.
	 */
	public int getReceiveSize()
	{
		rSize = downloader.getReceiveSize();
		return rSize;
	}

	@Override
	public void run()
	{
		while(running)
		{
			// wait; a request made before the worker got here is still pending, so it isn't lost
			int job;
			synchronized(this)
			{
				try
				{
					while(type == 0 && running)
						wait();
				}
				catch(Exception exception)
				{
				}
				// The job is taken and cleared under the lock, so each request runs once.
				job = type;
				type = 0;
			}

			// notify run
			switch(job)
			{
			case Type_GetContentSize:
				cSize = downloader.getContentSize();
				break;

			case Type_Download:
				content = downloader.download();
				break;

			// Reached for a cancel job, or with job 0 after close; the worker cancels the
			// connection and exits.
			default:
				downloader.cancel();
				return;
			}
		}
	}

	/**
	 * Must be called before getContentSize, since the args are applied only when the connection is
	 * made.
	 */
	public void setRequest(String args, boolean post)
	{
		System.out.println("args=" + args + " post=" + post);
		downloader.setRequest(args, post);
	}
}
