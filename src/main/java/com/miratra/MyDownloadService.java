/*
 * Downloads a queue of image files in the background for a Cocos2d-x game and tells native code
 * when a requested image is ready. CFilesData holds the work: names and digest prefixes read from
 * a list file, a priority queue fed by addAImageDownload, and a map of names currently taken.
 * ThreadPoolManager runs identical download loops that pull entries, stream each to a .df temp
 * file, check its digest, rename it, and now and then rewrite the list file with the names still
 * left. Results and stop requests reach the main thread through downloadHandler. addAImageDownload
 * drops requests until startDownloadService has created a pool.
 */
package com.miratra;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Bound service: clients get this instance through ServiceBinder and call its public methods
 * directly.
 */
@SuppressLint("HandlerLeak")
public class MyDownloadService extends Service
{
	public final static String TAG = "System.out";
	public final int MAIN_ADDFILE = 101;
	public final String MAIN_FILENAME_ID = "uId";
	public final String MAIN_FILENAME_ORIG = "origName";
	public final String MAIN_FILENAME_ADDFIRST = "addFirst";
	public final int DOWNLOAD_STATUS_STOP = 1;
	public final int DOWNLOAD_STATUS_SUCCESS = 2;
	public final String DOWNLOAD_FILENAME_ORIG = "origName";
	/**
	 * Runs on the main looper, so download threads use it to hand off work. STOP comes from a
	 * download loop that found no network and shuts the pool down from the main thread. SUCCESS
	 * passes the requester's origName to native code.
	 */
	private Handler downloadHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case DOWNLOAD_STATUS_STOP:
				stopDownloadService();
				break;
			case DOWNLOAD_STATUS_SUCCESS:
				{
					Bundle bundle = msg.getData();
					String filename = bundle.getString(DOWNLOAD_FILENAME_ORIG);
					Cocos2dxHelper.nativeDownloadAImage(filename);
				}
				break;
			}
		}
	};
	/**
	 * Holds pools whose executor had not yet terminated when stopped; created in onCreate, so
	 * stopDownloadService needs onCreate to have run first.
	 */
	private ArrayList<ThreadPoolManager> garbages;
	/**
	 * Read by callers of addAImageDownload while start and stop replace it, hence volatile.
	 */
	private volatile ThreadPoolManager threadpool = null;
	private final IBinder servicebinder = new ServiceBinder();
	/**
	 * One unit of work handed to a download thread; mSaving asks the thread that takes it to
	 * rewrite the list file.
	 */
	public class CEntryData
	{     
		public String name;
		public String path;
		public String url;
		public boolean mSaving;
		
		public CEntryData(String inname, String inpath, String inurl, boolean isSaving)
		{
			name = inname;
			path = inpath;
			url = inurl;
			mSaving = isSaving;
		}
	};
	/**
	 * name is the uId as text and is also the file name under mini/; origName is what gets
	 * reported back on success.
	 */
	private class CPriorityData
	{
		public String name;
		public String origName;
		
		public CPriorityData(String inname, String origname)
		{
			name = inname;
			origName = origname;
		}
	}
	private class CFilesData
	{
		public ArrayList<String> mFilesList = null;					//下载文件队列
		/**
		 * Maps each listed name to its stored digest prefix; nothing removes from it, so
		 * needForceSave uses its size to tell whether a list was loaded.
		 */
		public HashMap<String,String> mFilesMD5 = null;
		/**
		 * Names taken by a thread. A null value means a main-list entry with no one to notify, a
		 * non-empty value is the origName to report, and "" marks a failed attempt, which stays
		 * here until reset.
		 */
		public HashMap<String,String> mDownloadingList;
		private LinkedList<CPriorityData> mPriFilesList;
		public String mFilePath;
		/**
		 * mSaving allows one list-file save at a time; mSaveCounter counts names popped by
		 * getImage since the last save began.
		 */
		private boolean mSaving = false;
		private int mSaveCounter = 0;
		private String mUrlRoot;
		private String mSaveRoot;
		private String SAVEPATH;
		
		/**
		 * mkdir creates only the mini/ level, so saveroot must already exist. If loading fails,
		 * empty collections are used.
		 */
		public CFilesData(String filepath, String urlroot, String saveroot)
		{
			mSaving = false;
			mSaveCounter = 0;
			mUrlRoot = urlroot;
			mSaveRoot = saveroot;
			SAVEPATH = mSaveRoot + "mini/";
			File file = new File(SAVEPATH);
			if(!file.exists())
			{
				file.mkdir();
			}
			mPriFilesList = new LinkedList<CPriorityData>();
			mDownloadingList = new HashMap<String,String>();
			
			mFilePath = filepath;
			loadFilesList(filepath);
			if(mFilesList == null)
			{
				mFilesList = new ArrayList<String>();
			}
			if(mFilesMD5 == null)
			{
				mFilesMD5 = new HashMap<String, String>();
			}
		}
		
		/**
		 * Expects a first line starting with "ver", then a count, then one "name:digest" line per
		 * file, e.g. "a.png:1a2b3c4d" gives name a.png and digest 1a2b3c4d. The count only sizes
		 * the collections. Lines of two or fewer characters are skipped. Any exception, such as a
		 * line without ':', returns false but keeps the entries read before it.
		 */
		private boolean loadFilesList(String filepath)
		{
			File file = new File(filepath);
			if(file.exists())
			{
				FileInputStream is = null;
				Scanner sc = null;
				try
				{
					is = new FileInputStream(file);
					sc = new Scanner(is);
					if(sc.hasNextLine())
					{
						String line = sc.nextLine();
						if(line.startsWith("ver") == false)
						{
							Log.d(TAG, "dlfiles.lst is invalid 1");
							return false;
						}
						
						if(sc.hasNextLine())
						{
							line = sc.nextLine();
							int filesnum = 0;
							try
							{
								filesnum = Integer.parseInt(line);
							}catch (NumberFormatException e)
							{
								Log.d(TAG, "dlfiles.lst is invalid 2");
								return false;
							}
							
							mFilesList = new ArrayList<String>(filesnum); 
							mFilesMD5 = new HashMap<String, String>(filesnum);
							
							while(sc.hasNextLine())
							{
								line = sc.nextLine();
								if((line != null) && (line.length() > 2))
								{
									String[] strlist = line.split(":");
									mFilesList.add(strlist[0]);
									mFilesMD5.put(strlist[0], strlist[1]);
								}
							}
							return true;
						} 
					}
				} catch (Exception e) 
				{
					return false;
				}finally
				{
					if (is != null) 
					{
						try
						{
							is.close();
						} catch (IOException e)
						{
						}
					}
					if(sc != null)
					{
						sc.close();
					}
				}
			}
			return false;
		}
		
		/**
		 * On restart, every in-flight name goes back to the main list. Names with a non-empty
		 * origName are also queued again for priority so the requester is still notified; null and
		 * failed "" entries only return to the main list.
		 */
		public synchronized void reset(String urlroot, String saveroot)
		{
			if(mDownloadingList.isEmpty() == false)
			{
				Iterator<Map.Entry<String, String>> iter = mDownloadingList.entrySet().iterator();
				while(iter.hasNext())
				{
					Map.Entry<String, String> entry = iter.next();
					String kk = entry.getKey();
					String vv = entry.getValue();
					if((vv != null) && (vv.length() > 0))
					{
						mPriFilesList.addLast(new CPriorityData(kk, vv));
					}
					mFilesList.add(kk);
				}
				mDownloadingList.clear();
			}
			
			mSaving = false;
			mSaveCounter = 0;
			mUrlRoot = urlroot;
			mSaveRoot = saveroot;
			SAVEPATH = mSaveRoot + "mini/";
			File file = new File(SAVEPATH);
			if(!file.exists())
			{
				file.mkdir();
			}
		}
		
		public synchronized int getFilesListSize()
		{
			return mFilesList.size();
		}
		
		/**
		 * Ignores a uId already queued for priority.
		 */
		public synchronized void addPriImage(long uId, String origName, boolean addFirst)
		{
			String name = String.valueOf(uId);
			for(CPriorityData d : mPriFilesList)
			{
				if(d.name.equals(name))
				{
					return;
				}
			}
			if(mDownloadingList.containsKey(name))
			{
				String reportName = mDownloadingList.get(name);
				// A null value (main-list download) or an existing origName is replaced so
				// completion reports the new origName. A "" value (failed attempt) falls through
				// and is queued again.
				if((reportName == null) || (reportName.length() > 0))
				{
					mDownloadingList.put(name, origName);
					return;
				}
			}
			
			String path = SAVEPATH + name;
			File file = new File(path);
			// Already on disk: reports success at once without downloading.
			if(file.exists())
			{
				Message msg = new Message();
				msg.what = DOWNLOAD_STATUS_SUCCESS;
				Bundle bundle = new Bundle();
				bundle.putString(DOWNLOAD_FILENAME_ORIG, origName);
				msg.setData(bundle);
				downloadHandler.sendMessage(msg);
			}else
			{
				CPriorityData a = new CPriorityData(name, origName);
				if(addFirst)
				{
					mPriFilesList.addFirst(a);
				}else
				{
					mPriFilesList.addLast(a);
				}
			}

		}
		
		/**
		 * Pops the head and records its origName in the in-flight map, so doneImage can return it
		 * later. Priority images always use the mini/ path and URL.
		 */
		public synchronized CEntryData getPriImage()
		{
			if(mPriFilesList.size() <= 0)
			{
				return null;
			}
			
			CPriorityData a = mPriFilesList.removeFirst();
			mDownloadingList.put(a.name, a.origName);
			
			String path = SAVEPATH + a.name;
			String url = new StringBuilder(mUrlRoot).append("mini/").append(a.name).toString();
			return new CEntryData(a.name, path, url, false);
		}
		
		/**
		 * Walks the list from its end, removing each name it looks at. Names already in flight or
		 * already on disk are dropped, and the first remaining one is returned. If all are
		 * dropped, the list ends empty and null is returned.
		 */
		public synchronized CEntryData getImage()
		{
			String filename, path, url;
			String ts;
			File tf;
			int pos;
			int index = mFilesList.size();
			CEntryData data = null;
			if(index > 0)
			{
				do 
				{
					--index;
					// Counts skipped names as well, so a run of files already on disk also moves
					// the next save closer.
					++mSaveCounter;
					filename = mFilesList.remove(index);
					if(mDownloadingList.containsKey(filename))
					{
						continue;
					}
					
					// A name without a dot lives under mini/; a dotted name is a path under the
					// save root, e.g. "img/a.png" goes to saveRoot + "img/a.png" with saveRoot +
					// "img/" created first.
					pos = filename.lastIndexOf('.');
					if(pos == -1)
					{
						path = SAVEPATH + filename;
					}
					else
					{
						path = mSaveRoot + filename;
					}
					File file = new File(path);
					if(file.exists())
					{
						continue;
					}
					
					// A null value means no requester to notify when this finishes.
					mDownloadingList.put(filename, null);
					
					if(pos == -1)
					{
						url = new StringBuilder(mUrlRoot).append("mini/").append(filename).toString();
					}
					else
					{
						url = new StringBuilder(mUrlRoot).append(filename).toString();
						ts = path.substring(0, path.lastIndexOf('/') + 1);
						tf = new File(ts);
						if(!tf.exists())
						{
							tf.mkdirs();
						}
					}
					
					boolean saving = false;
					// Asks for a save after 20 popped names or when the last name was taken,
					// unless a save is already running. With 25 names, the 20th pop triggers one
					// and the 25th triggers another if the first is done.
					if(((mSaveCounter >= 20) || ((index == 0))) && (!mSaving))
					{
						mSaving = true;
						mSaveCounter = 0;
						saving = true;
					}

					data = new CEntryData(filename, path, url, saving);
					break;
				}while(index > 0);
			}
			
			return data;
		}
		
		/**
		 * Returns the origName recorded for the name, or null for a plain list entry.
		 */
		public synchronized String doneImage(String name)
		{
			return mDownloadingList.remove(name);
		}
		
		/**
		 * Keeps a failed name in the in-flight map with "", so getImage skips it until reset and
		 * addPriImage can requeue it.
		 */
		public synchronized void redoImage(String name)
		{
			mDownloadingList.put(name, "");
		}
		
		public synchronized void doneSave()
		{
			mSaving = false;
		}
		
		/**
		 * Once everything is done (a list was loaded, nothing left, nothing in flight), claims the
		 * one final save. Returning true sets mSaving, which the caller must clear with doneSave.
		 */
		public synchronized boolean needForceSave()
		{
			if(mSaving)
			{
				return false;
			}
			
			if((mFilesMD5.size() > 0) && (mFilesList.isEmpty()) && (mDownloadingList.isEmpty()))
			{
				mSaving = true;
				return true;
			}
			
			return false;
		}
	};
	private CFilesData downloadFilesData = null;
	
	/**
	 * Owns one executor running mNum download loops and, optionally, a looper thread that takes
	 * priority requests.
	 */
	private class ThreadPoolManager
	{
		private boolean mHasLooperTask;
		private volatile boolean mShutdown = false;
		private int mNum;
		
		public volatile Handler mLooperHandler = null;
		
		private ExecutorService mService;
		
		public ThreadPoolManager(int num, boolean hasLooperTask)
		{
			mNum = num;
			mHasLooperTask = hasLooperTask;
			// One extra thread is reserved for the looper task.
			mService = Executors.newFixedThreadPool(mHasLooperTask ? num+1 : num);
		}
		
		public boolean isTerminated()
		{ 
			return mService.isTerminated();
		}
		
		public boolean isShutdown()
		{
			return mShutdown;
		}
		
		/**
		 * Gives requests a thread of their own, so addAImageDownload only posts a message instead
		 * of waiting on the CFilesData lock.
		 */
		private Runnable mLooperTask = new Runnable()
		{
			public void run()
			{
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
				
				Looper.prepare();
				// Created on this thread's looper, so every MAIN_ADDFILE message runs addPriImage
				// here, one after another.
				mLooperHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						switch(msg.what)
						{
						case MAIN_ADDFILE:
							if(downloadFilesData != null)
							{
								Bundle bundle = msg.getData();
								long uId = bundle.getLong(MAIN_FILENAME_ID);
								String filename = bundle.getString(MAIN_FILENAME_ORIG);
								boolean addFirst = bundle.getBoolean(MAIN_FILENAME_ADDFIRST);
								downloadFilesData.addPriImage(uId, filename, addFirst);
							}
							break;
						}
					}
				};

				// A stop that came before the handler existed could not quit this looper.
				if(!mShutdown)
				{
					Looper.loop();
				}
			}
		};
		
		/**
		 * One Runnable instance shared by all mNum threads; its per-download state is in local
		 * variables.
		 */
		private Runnable mDownloadTask = new Runnable()
		{
			@Override
			public void run()
			{
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
				
				while(!mShutdown)
				{
					// With neither Wi-Fi nor any internet connection, asks the main thread to stop
					// the whole pool and ends this loop.
					if((Cocos2dxHelper.isEnableWIFI() == false) && (Cocos2dxHelper.isEnableInternet() == false))
					{
						Message msg = new Message();
						msg.what = DOWNLOAD_STATUS_STOP;
						downloadHandler.sendMessage(msg);
						break;
					}
					
					CEntryData entry = null;
					try
					{
						// Priority requests are always served before the main list.
						entry = downloadFilesData.getPriImage();
						if(entry == null)
						{
							entry = downloadFilesData.getImage();
						}
					}catch (Exception e)
					{
					}
					
					if(mShutdown)
					{
						break;
					}
					
					// Saves when the entry asked for it, or when idle and needForceSave claims the
					// final save.
					if(((entry != null) && (entry.mSaving)) || 
						((entry == null) && (downloadFilesData.needForceSave())))
					{
						File tFile = new File(downloadFilesData.mFilePath);
						FileOutputStream tOutput = null;
						int index = 0;
						try
						{
							tOutput = new FileOutputStream(tFile);
							StringBuilder tBuilder = new StringBuilder();
							
							// The count covers both remaining and in-flight names, since both are
							// written below.
							String sz = String.valueOf(downloadFilesData.mFilesList.size() + downloadFilesData.mDownloadingList.size());
							tBuilder.append("ver1.0\n");
							tBuilder.append(sz).append("\n");
							tOutput.write(tBuilder.toString().getBytes());
							
							// In-flight names are written first so an interrupted download is
							// retried after the next load.
							if(downloadFilesData.mDownloadingList.isEmpty() == false)
							{
								tBuilder = new StringBuilder();
								synchronized(downloadFilesData)
								{
									Iterator<String> iter = downloadFilesData.mDownloadingList.keySet().iterator();
									while(iter.hasNext())
									{
										Object kk = iter.next();
										Object vv = downloadFilesData.mFilesMD5.get(kk);
										String line = new StringBuilder().append(kk).append(":").append(vv).append("\n").toString();
										tBuilder.append(line);
									}
								}
								tOutput.write(tBuilder.toString().getBytes());
							}
							
							// Copies at most 48 names per lock hold, so other threads can take
							// work between batches.
							while(index < downloadFilesData.mFilesList.size())
							{
								tBuilder = new StringBuilder();

								synchronized(downloadFilesData)
								{
									ArrayList<String> tList = downloadFilesData.mFilesList;
									for(int i = 0; i < 48 && index < tList.size(); ++i, ++index)
									{
										String kk = tList.get(index);
										Object vv = downloadFilesData.mFilesMD5.get(kk);
										String line = new StringBuilder().append(kk).append(":").append(vv).append("\n").toString();
										tBuilder.append(line);
									}
								}
								tOutput.write(tBuilder.toString().getBytes());
							}

							tOutput.flush();
							tOutput.close();
							tOutput = null;
						} catch (FileNotFoundException e)
						{
						} catch (IOException e)
						{
							try
							{
								tOutput.close();
							} catch (IOException e1)
							{
							}
						}
						
						// Cleared on every path, so a failed write does not block later saves.
						downloadFilesData.doneSave();
					}
					
					if(mShutdown)
					{
						break;
					}
					
					// Nothing to do: waits three seconds and polls again. shutdownNow interrupts
					// the sleep, which ends the loop.
					if(entry == null)
					{
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							break;
						}
						continue;
					}
					
					boolean ret = true;
					int readSize;
					long downloadedSize;
					long totalFileSize;
					URL url;
					byte[] bs;
				    String fullFilename = entry.path;
					// The download goes to a .df file and is renamed only after the digest
					// matches; any leftover partial file is removed first.
					String undoneFilename = fullFilename + ".df";
					File file = new File(undoneFilename);
			        if(file.exists())
			        {
			        	file.delete();
			        }
					
			        InputStream is = null;
			        RandomAccessFile randomAccessfile = null;
					try
					{
						url = new URL(entry.url);
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						// A ten-second connect timeout; identity encoding keeps the content length
						// equal to the bytes read.
						con.setConnectTimeout(10 * 1000);
						con.setRequestProperty("Accept-Encoding", "identity");
						readSize = 0;
						downloadedSize = 0;
						totalFileSize = con.getContentLength(); 
					    if (totalFileSize < 0)
					    {
		
					    	totalFileSize = con.getContentLength();
		
					    } 
						    
					    is = con.getInputStream();
						// "rwd" writes file content straight through to storage; a known length is
						// preallocated.
						randomAccessfile = new RandomAccessFile(file, "rwd");
				 		if(totalFileSize > 0)
				 		{
				 			randomAccessfile.setLength(totalFileSize);
				 		}
				 		
				 		bs = new byte[64 * 1024];
				    	
				 		// Reads 64 KB at a time until the reported length is reached, the stream
				 		// ends or the pool stops. With an unknown length (-1) the loop never runs,
				 		// and 0 != -1 fails the attempt.
				 		while(!mShutdown && downloadedSize < totalFileSize)
				 		{
				 			readSize = is.read(bs);
				 			if(readSize != -1)
				 			{
				 				randomAccessfile.write(bs, 0, readSize);
				 				downloadedSize += readSize;				 				
				 			}else
				 			{
				 				break;
				 			}
				 		}
				 		
				 		if(downloadedSize != totalFileSize)
				 		{
				 			ret = false;
				 		}
					} catch (Exception e) 
					{
						ret = false;
					}
					
					if(is != null)
					{
						try
						{
							is.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					if (randomAccessfile != null) 
					{
				         try {
				        	 randomAccessfile.close();
				         } catch (IOException e) 
				         {
				             e.printStackTrace();
				         }
					}
					
					boolean redo = true;
					if(ret)
					{
						file = new File(undoneFilename);
						if(file.exists())
						{
							ret = false;
							
							// Compares the first eight characters of the string CCMD5 returns with
							// the digest stored for this name; a mismatch deletes the temp file.
							String md5Value = CCMD5.getFileMD5(file);
							if(md5Value != null)
							{
								md5Value = md5Value.substring(0, 8);
								if(md5Value.equals(downloadFilesData.mFilesMD5.get(entry.name)))
								{
									File doneFile = new File(fullFilename);
									file.renameTo(doneFile);
									ret = true;
								}else
								{
									file.delete();
								}
							}
							
							if(ret)
							{
								redo = false;
								// Only entries with a recorded origName send a success message.
								String origName = downloadFilesData.doneImage(entry.name);
								if((origName != null) && (origName.length() > 0))
								{
									Message msg = new Message();
									msg.what = DOWNLOAD_STATUS_SUCCESS;
									Bundle bundle = new Bundle();
									bundle.putString(DOWNLOAD_FILENAME_ORIG, origName);
									msg.setData(bundle);
									downloadHandler.sendMessage(msg);
								}
							}
						}
					}
					
					// Any failure, including a timeout, a short read or a digest mismatch, leaves
					// the name marked "" in the in-flight map.
					if(redo)
					{
						downloadFilesData.redoImage(entry.name);
					}

				}
			}
		};
		
		/**
		 * The looper task is submitted first; requests arriving before its handler exists go
		 * straight to addPriImage.
		 */
		public void startDownload()
		{
			if(mHasLooperTask)
			{
				mService.execute(mLooperTask);
			}
			
			for(int i = 0;i < mNum;++i)
			{
				mService.execute(mDownloadTask);
			}			
		}
		
		/**
		 * Sets the flag before quitting the looper so a looper task that has not reached
		 * Looper.loop() skips it. shutdownNow interrupts sleeping and blocked threads but does not
		 * wait for them.
		 */
		public void stopDownload()
		{
			mShutdown = true;
			if(mLooperHandler != null)
			{
				mLooperHandler.removeCallbacksAndMessages(null);
				mLooperHandler.getLooper().quit();
			}
			mService.shutdownNow();
		}
	};
	
	public class ServiceBinder extends Binder
	{
		public MyDownloadService getService()
		{
			return MyDownloadService.this;
		}
	};

	/**
	 * Requests made while no pool exists are dropped. Pools without a looper thread call the
	 * synchronized addPriImage on the caller's thread.
	 */
	public void addAImageDownload(long uId, String filename, boolean addFirst)
	{
		if(threadpool != null)
		{
			if(threadpool.mLooperHandler != null)
			{
				Handler handler = threadpool.mLooperHandler;
		        Message msg = new Message();
		        msg.what = MAIN_ADDFILE;
		        Bundle bundle = new Bundle();
		        bundle.putLong(MAIN_FILENAME_ID, uId);
		        bundle.putString(MAIN_FILENAME_ORIG, filename);
		        bundle.putBoolean(MAIN_FILENAME_ADDFIRST, addFirst);
		        msg.setData(bundle);
		        handler.sendMessage(msg);
			}else
			{
				downloadFilesData.addPriImage(uId, filename, addFirst);
			}
		}
	}
	
	/**
	 * Stops any running pool first. The list file is read only on the first start; later starts
	 * keep the in-memory state and requeue in-flight names through reset.
	 */
	public boolean startDownloadService(int threadnum, String filesName, String urlRoot, String saveRoot) 
	{
		if(threadpool != null) 
		{
			stopDownloadService();
		}

		if(downloadFilesData == null)
		{
			downloadFilesData = new CFilesData(filesName, urlRoot, saveRoot);
		}
		else
		{
			downloadFilesData.reset(urlRoot, saveRoot);
		}
		
		boolean needLooper = true;
		// Small jobs get a single download thread and no looper; e.g. with 15 names left,
		// threadnum 4 becomes 1.
		if(downloadFilesData.getFilesListSize() <= 20)
		{
			needLooper = false;
			threadnum = 1;
		}
		threadpool = new ThreadPoolManager(threadnum, needLooper);
		threadpool.startDownload();
		return true;
	}

	/**
	 * Returns false when the old executor's threads are still finishing; that pool is kept in
	 * garbages and a new one can start right away.
	 */
	public boolean stopDownloadService() 
	{
		boolean ret = true;
		if (threadpool != null) 
		{
			if (!threadpool.isShutdown()) 
			{
				threadpool.stopDownload();
			}
			if (!threadpool.isTerminated()) 
			{
				garbages.add(threadpool);
				ret = false;
			}
			threadpool = null;
		}
		return ret;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return servicebinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		garbages = new ArrayList<MyDownloadService.ThreadPoolManager>();
	}
	
	@Override
	public void onDestroy()
	{
		// Stops the pool so download threads do not outlive the service.
		stopDownloadService();
		super.onDestroy();
	}
}
