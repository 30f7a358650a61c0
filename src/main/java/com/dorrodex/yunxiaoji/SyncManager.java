/*
 * Keeps a queue of per-note change entries, stores it in sync.xml in the app's private "sync"
 * directory, and pushes it to the sync endpoint in one POST. Callers enqueue through addSyncInfo
 * or markNotesChanged, and both debounce a sync on the main-thread handler. startSync then runs
 * the login check and performSync on a worker thread, and the response goes back to the main
 * thread for handleSyncResponse. That step merges server notes, tags, order and deletions into
 * NoteManager, drops the entries that were sent, and may schedule a follow-up sync. The syncing
 * flag pairs each onSyncStart with one onSyncFinished, and both reach the registered listeners on
 * the main thread.
 */
package com.dorrodex.yunxiaoji;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.netapi.LoginResult;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NoteTextSpan;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HttpClient;
import com.dorrodex.utils.JsonReader;
import com.dorrodex.yunxiaoji.widget.NotesWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SyncManager {
	public static interface SyncListener {
		public void onSyncStart();
		public void onSyncFinished(ApiResponse response);
	}
	/**
	 * One queued change: type is one of the TYPE_ constants and nid is the note id. A -1 in either
	 * field means unset, and addSyncInfo refuses to queue such an entry.
	 */
	public static class SyncInfo {
		public static final int TYPE_NOTE = 1; 
		public static final int TYPE_DELETE = 3; 
		public static final int TYPE_ORDER = 4; 
		
		public int type = -1;
		public long nid = -1;
		/**
		 * True when the note's text changed. Such ids are posted in contentChangedIds, and this
		 * flag makes handleSyncResponse keep the local text.
		 */
		public boolean contentChanged;
	}
	
	/**
	 * Shared between threads. Every access except hasPendingSyncInfos locks on the list itself.
	 */
	private static ArrayList<SyncInfo> pendingSyncInfos = new ArrayList<SyncInfo>();
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Created once per process, in performSync, and sent with every request.
	 */
	private static long syncId;
	private static ArrayList<SyncListener> listeners = new ArrayList<SyncListener>();
	/**
	 * Set by notifySyncStart and cleared by notifySyncFinished. startSync refuses to begin while
	 * it is true.
	 */
	private static boolean syncing = false;
	/**
	 * Set by markNotesChanged. It tells performSync to include the tag list in the next request.
	 */
	private static boolean notesChanged = false;
	
	/**
	 * Because of the flag guard, a second start without a finish posts nothing. Listeners are
	 * copied first, so a callback can add or remove listeners without disturbing the loop.
	 */
	private static void notifySyncStart() {
		if(syncing)
			return;
		syncing = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<SyncListener> temp = new ArrayList<SyncListener>();
				temp.addAll(listeners);
				for(int i=0; i<temp.size(); i++) {
					temp.get(i).onSyncStart();
				}
			}
		});
	}
	
	/**
	 * Only the first finish after a start reaches the listeners, so the start and finish callbacks
	 * stay paired.
	 */
	private static void notifySyncFinished(final ApiResponse response) {
		if(!syncing)
			return;
		syncing = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ArrayList<SyncListener> temp = new ArrayList<SyncListener>();
				temp.addAll(listeners);
				for(int i=0; i<temp.size(); i++) {
					temp.get(i).onSyncFinished(response);
				}
			}
		});
	}
	
	/**
	 * Runs on the main thread. Only code 0 applies the server data; any other code just ends the
	 * sync and leaves the queued entries for the next attempt.
	 */
	private static void handleSyncResponse(final ApiResponse response, final ArrayList<SyncInfo> syncInfos) {
		if(response.code == 0) {
			JsonReader jreader = new JsonReader(response.data);
			long modifyTime = jreader.getLong("modifytime");
			String delIds = jreader.getString("delIds");
			String syncFiles = jreader.getString("syncFiles");
			String orderIds = jreader.getString("orderIds");
			String notesStr = jreader.getString("notes");
			String groupsStr = jreader.getString("groups");
			if(groupsStr != null && groupsStr.length() > 0)
				NoteManager.loadTags(groupsStr);
			if(!TextUtils.isEmpty(orderIds)) {
				NoteManager.reorderByIds(orderIds.split(","));
				ConfigStore.getInstance().orderIds = orderIds;
			}
			ConfigStore.getInstance().modifyTime = modifyTime;
			ConfigStore.getInstance().save();
			// The sent entries are removed before the merge, and removal matches by object
			// identity. addSyncInfo replaces an entry with a new object, so hasContentChanged
			// below only sees entries queued or replaced while the request was running.
			removeSyncInfos(syncInfos);
			ArrayList<Note> notes = AppUtils.parseNotes(notesStr);
			if(notes != null && notes.size() > 0) {
				ArrayList<Note> localNotes = NoteManager.getNotes();
				for(int i=0; i<notes.size(); i++) {
					Note onote = notes.get(i);
					boolean found = false;
					// A server note with no local match by id is saved as a new note.
					for(Note lnote : localNotes) {
						if(lnote.id == onote.id) {
							found = true;
							// When no text change is pending, the note is queued in NoteLoader by
							// id instead of having its local text restored.
							if(SyncManager.hasContentChanged(onote.id)) {
								// keep the local text while the content change is still pending
								String localText = lnote.text;
								onote.copyFrom(lnote);
								lnote.text = localText;
							} else {
								onote.copyFrom(lnote);
								NoteLoader.getInstance().enqueue(onote.id);
							}
							NoteManager.refreshNote(onote.id);
							EventBus.dispatch(EventType.SYNC_UPDATENOTE, onote.id);
							// A result of -1 means no widget shows this note. Otherwise the widget
							// update is posted to the main handler.
							final int widgetId = ConfigStore.getInstance().findWidgetIdByNote(onote.id);
							if(widgetId != -1) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										NotesWidget.updateWidget(MainPage.getInstance().getContext(), widgetId);
									}
								});
							}
							break;
						}
					}
					if(!found) {
						NoteManager.saveNote(onote);
					}
				}
			}
			if(delIds != null) {
				// An empty delIds splits into one empty string whose parse throws, so nothing is
				// deleted. Because the whole loop sits in one try, a bad id also skips every id
				// after it.
				String[] ids = delIds.split(",");
				if(ids != null) {
					if(ids.length > 0) {
						try {
							for(int i=0; i<ids.length; i++) {
								NoteManager.deleteNoteById(Long.parseLong(ids[i]));
							}
						} catch(Exception e) {
						}
					}
				}
			}
			// Uploads run on their own thread, so the sync can finish before the images are sent.
			uploadImages(syncFiles);
			// Entries queued and groups changed while the request was running are sent in a
			// follow-up sync one second later.
			if(hasPendingSyncInfos() || notesChanged)
				scheduleSync(1000); // 这里设置为1秒的等待
		}
		notifySyncFinished(response);
	}
	
	/**
	 * Each comma-separated server path is mapped through AppUtils.toLocalFileName to a file under
	 * the private images directory. uploadFile skips the path when that file does not exist.
	 */
	private static void uploadImages(final String syncFiles) {
		if(syncFiles != null && !syncFiles.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String[] files = syncFiles.split(",");
					for(int k=0; k<files.length; k++) {
						String lpath = MainPage.getInstance().getContext().getDir("images", Context.MODE_PRIVATE).getAbsolutePath()+"/"+AppUtils.toLocalFileName(files[k], ".img");
						uploadFile(lpath, files[k]);
					}
				}
			}).start();
		}
	}
	
	private static void uploadFile(String lpath, String filePath) {
		if(lpath == null || lpath.isEmpty())
			return;
		File file=new File(lpath);
		if(file.exists()) {
			ApiClient.userUpload(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, lpath, filePath);
		}
	}
	
	/**
	 * Does nothing without an account. A newer entry for the same note replaces the first older
	 * one, so a note that is edited and then deleted is queued once, as a delete. Each accepted
	 * entry restarts the one-second sync delay. The save is scheduled even when an entry is
	 * rejected for a -1 argument.
	 */
	public static void addSyncInfo(long nid, int type, boolean contentChanged) {
		if(!ConfigStore.getInstance().hasAccount())
			return;
		synchronized (pendingSyncInfos) {
			if(type != -1 && nid != -1) {
				for(SyncInfo si : pendingSyncInfos) {
					if(si.nid == nid){
						pendingSyncInfos.remove(si);
						break;
					}
				}
				SyncInfo si = new SyncInfo();
				si.type = type;
				si.nid = nid;
				si.contentChanged = contentChanged;
				pendingSyncInfos.add(si);
				scheduleSync(1000);
			}
		}
		scheduleSave();
	}
	
	/**
	 * Writes the empty queue to disk at once, not through scheduleSave.
	 */
	public static void clearSyncInfos() {
		synchronized (pendingSyncInfos) {
			pendingSyncInfos.clear();
		}
		saveSyncInfos();
	}
	
	/**
	 * Stepping i back after a removal keeps the loop from skipping the element that shifted into
	 * slot i. The change stays in memory until the next save.
	 */
	public static void removeSyncInfosByType(int type) {
		synchronized (pendingSyncInfos) {
			for(int i=0;i<pendingSyncInfos.size(); i++) {
				SyncInfo si = pendingSyncInfos.get(i);
				if(si.type == type) {
					pendingSyncInfos.remove(i);
					i--;
				}
			}
		}
	}
	
	public static void removeSyncInfos(ArrayList<SyncInfo> removeSyncInfos) {
		synchronized (pendingSyncInfos) {
			for(int i=0;i<removeSyncInfos.size(); i++) {
				pendingSyncInfos.remove(removeSyncInfos.get(i));
			}
		}
		saveSyncInfos();
	}
	
	public static boolean hasSyncInfo(long nid) {
		synchronized (pendingSyncInfos) {
			for(SyncInfo si : pendingSyncInfos) {
				if(si.nid == nid)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Each call cancels the pending save and posts a new one 10 ms later. A burst of additions
	 * therefore produces a single write.
	 */
	public static void scheduleSave() {
		mainHandler.removeCallbacks(saveRunnable);
		mainHandler.postDelayed(saveRunnable, 10);
	}
	
	/**
	 * Debounces syncs the same way. A later call moves the run time instead of adding a second
	 * run.
	 */
	public static void scheduleSync(int delay) {
		mainHandler.removeCallbacks(syncRunnable);
		mainHandler.postDelayed(syncRunnable, delay);
	}
	
	/**
	 * The snapshot is taken under the lock, so performSync can iterate it while other threads keep
	 * changing the queue.
	 */
	public static ArrayList<SyncInfo> copySyncInfos() {
		synchronized (pendingSyncInfos) {
			ArrayList<SyncInfo> copy = new ArrayList<SyncInfo>();
			copy.addAll(pendingSyncInfos);
			return copy;
		}
	}
	
	/**
	 * Does nothing without an account. Otherwise it flags the tags for the next request and
	 * restarts the one-second sync delay.
	 */
	public static void markNotesChanged() {
		if(!ConfigStore.getInstance().hasAccount())
			return;
		notesChanged = true;
		scheduleSync(1000);
	}
	
	public static boolean hasContentChanged(long nid) {
		synchronized (pendingSyncInfos) {
			for(SyncInfo si : pendingSyncInfos) {
				if(si.nid == nid && si.contentChanged)
					return true;
			}
		}
		return false;
	}
	
	public static boolean hasPendingSyncInfos() {
		return pendingSyncInfos.size() > 0;
	}
	
	public static boolean isSyncing() {
		return syncing;
	}
	
	/**
	 * Reads back the file written by saveSyncInfos. Loaded entries are appended to whatever is
	 * already queued, not merged by nid. Child tags count only after a syncinfo start tag. Parse
	 * errors reach the caller after the streams are closed.
	 */
	public static void loadSyncInfos() throws Exception {
		String basePath = MainPage.getInstance().getContext().getDir("sync", Context.MODE_PRIVATE).getAbsolutePath();
		File syncFile = new File(basePath, "sync.xml");
		if (!syncFile.exists()) {
			return;
		}
		FileInputStream fis = new FileInputStream(syncFile);
		InputStreamReader reader = new InputStreamReader(fis);
		try {
		XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        int eventType = parser.getEventType();
		String currentTag = "";
		SyncInfo currentSync = null;
		ArrayList<SyncInfo> loadSyncInfos = new ArrayList<SyncInfo>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("syncinfo")) {
					currentTag = "syncinfo";
					currentSync = new SyncInfo();
					loadSyncInfos.add(currentSync);
				} else if(currentTag.equals("syncinfo")) {
					if(name.equals("nid")) {
						String snid = parser.nextText();
						if (snid != null && snid.length() > 0) {
							currentSync.nid = Long.parseLong(snid);
						}
		            } else if(name.equals("type")) {
		            	String type = parser.nextText();
		            	if (type != null && type.length() > 0) {
		            		currentSync.type = Integer.parseInt(type);
		            	}
		            } else if(name.equals("content_changed")) {
		            	String content_changed = parser.nextText();
		            	if (content_changed != null && content_changed.length() > 0) {
		            		// Any text other than "1" reads as false.
		            		currentSync.contentChanged = content_changed.equals("1");
		            	}
		            }
				}
				break;
			}
			eventType = parser.next();
		}
		synchronized (pendingSyncInfos) {
			pendingSyncInfos.addAll(loadSyncInfos);
		}
		} finally {
		reader.close();
		fis.close();
		}
	}
	
	/**
	 * Removes only the first entry with this id. The file stays unchanged until the next save.
	 */
	public static void removeSyncInfoByNid(int nid) {
		synchronized (pendingSyncInfos) {
			for (int i = 0; i < SyncManager.pendingSyncInfos.size(); i++) {
				if (SyncManager.pendingSyncInfos.get(i).nid == nid) {
					SyncManager.pendingSyncInfos.remove(i);
					break;
				}
			}
		}
	}

	public static Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			saveSyncInfos();
		}
	};
	
	/**
	 * Rebuilds the whole file from the queue; all values are numbers, so they need no escaping.
	 * Returns false and prints the stack trace if the write fails.
	 */
	private static boolean saveSyncInfos() {
		StringBuffer contentBuffer = new StringBuffer();
		contentBuffer.append("<sync>\n");		
		synchronized (pendingSyncInfos) {
			for(int i=0; i<pendingSyncInfos.size(); i++) {
				SyncInfo si = pendingSyncInfos.get(i);
				contentBuffer.append("\t<syncinfo>\n");
				contentBuffer.append("\t\t<nid><![CDATA["+si.nid+"]]></nid>\n");
				contentBuffer.append("\t\t<type><![CDATA["+si.type+"]]></type>\n");
				contentBuffer.append("\t\t<content_changed>"+(si.contentChanged?"1":"0")+"</content_changed>\n");
				contentBuffer.append("\t</syncinfo>\n");
			}
		}
		contentBuffer.append("</sync>");
		byte[] bytes = contentBuffer.toString().getBytes();
		String basePath = MainPage.getInstance().getContext().getDir("sync", Context.MODE_PRIVATE).getAbsolutePath();
		try {
			FileOutputStream fos = new FileOutputStream(basePath+"/"+"sync.xml");
			try {
				fos.write(bytes);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static Runnable syncRunnable = new Runnable() {
		@Override
		public void run() {
			startSync(false);
		}
	};
	
	/**
	 * Cancels any scheduled run first, so a manual call replaces the debounced one. Without force,
	 * it returns when nothing is queued and the tags are unchanged. With force, it still syncs to
	 * pull server changes. The network work runs on a new thread.
	 */
	public static void startSync(boolean force) {
		mainHandler.removeCallbacks(syncRunnable);
		if(!ConfigStore.getInstance().hasAccount())
			return;
		if(syncing)
			return;
		if(!hasPendingSyncInfos() && !force && !notesChanged) {
			return;
		}
		notifySyncStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Logs in again first when the last login did not succeed. After the new login, it
				// syncs only if tags changed, entries are pending or the server's modifyTime
				// differs from the stored one.
				if (LoginResult.instance.accountInfo.code != 0) {
					LoginResult loginResult = ApiClient.appLogin(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, ConfigStore.getInstance().lastError, ConfigStore.getInstance().clientId);
					if(loginResult.accountInfo.code == 0) {
						if(notesChanged || hasPendingSyncInfos() || loginResult.accountInfo.modifyTime != ConfigStore.getInstance().modifyTime) {
							performSync();
						} else {
							notifySyncFinished(loginResult.accountInfo);
						}
					} else {
						notifySyncFinished(loginResult.accountInfo);
					}
				} else {
					performSync();
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread. response.code starts at 3 for the early no-account exit and is
	 * set to 1 just before the request.
	 */
	private static void performSync() {
		final ApiResponse response = new ApiResponse();
		response.code = 3;
		if(!ConfigStore.getInstance().hasAccount()) {
			notifySyncFinished(response);
			return;
		}
		StringBuilder noteJson = new StringBuilder();
		String groupJson = "";
		// Tags are sent only after markNotesChanged; otherwise groups is posted as an empty
		// string. The flag is cleared as they are taken, so a change made during the request
		// stays marked; a failed request marks them again.
		final boolean groupsSent = notesChanged;
		notesChanged = false;
		if(groupsSent) {
			ArrayList<NoteTextSpan> tags = NoteManager.getTags();
			try {
				JSONArray jarray = new JSONArray();
				JSONObject jobj;
				for(int i=0; i<tags.size(); i++) {
					NoteTextSpan span = tags.get(i);
					jobj = new JSONObject();
					jobj.put("id", span.start);
					jobj.put("name", span.content);
					jarray.put(jobj);
				}
				groupJson = jarray.toString();
			} catch(Exception e) {
			}
		}
		// The high 16 bits hold the seconds clock masked to 16 bits, and the low 16 bits hold a
		// random value. For example, 0x1234 and 0x00AB give 0x123400AB, which fits in 32 bits. The
		// id is also handed to MqttConnection as its last message id.
		if(syncId == 0) {
			int timeHigh = (int)(((System.currentTimeMillis() / 1000L)) & 0xFFFF);
			int timeLow = (int)(Math.random() * 100000) & 0xFFFF;
			syncId = ((((long)timeHigh) << 16) & 0xFFFFFFFF) | (timeLow & 0xFFFF);
			MqttConnection.getInstance().setLastMessageId(syncId);
		}
		ArrayList<Note> notes = NoteManager.getNotes();
		noteJson.append("[");
		final ArrayList<SyncInfo> syncInfos = copySyncInfos();
		String deleteIds = "";
		String contentChangedIds = "";
		boolean orderChanged = false;
		// Each entry type feeds a different field. Deletes become a comma-terminated id list such
		// as 5,9,. Order entries only set orderChanged. Note entries add the note's JSON, but only
		// while the note still exists locally.
		for(int i=0; i<syncInfos.size(); i++) {
			SyncInfo si = syncInfos.get(i);
			int sType = si.type;
			if(sType == SyncInfo.TYPE_DELETE) {
				deleteIds += si.nid+",";
				continue;
			} else if(sType == SyncInfo.TYPE_ORDER) {
				orderChanged = true;
				continue;
			} else if(sType == SyncInfo.TYPE_NOTE){
				for(int j=0; j<notes.size(); j++) {
					if(notes.get(j).id == si.nid) {
						noteJson.append(AppUtils.noteToJson(notes.get(j)));
						noteJson.append(",");
						if(si.contentChanged)
							contentChangedIds += si.nid+",";
						break;
					}
				}
			}
		}
		// Drops the trailing comma only when at least one note was appended: "[" alone has length
		// 1, while "[{...}," is longer than 2.
		if(noteJson.length() > 2)
			noteJson.delete(noteJson.length()-1, noteJson.length());
		noteJson.append("]");
		// Lists every local note as id,updatedTime pairs with a trailing comma, such as
		// 7,120,8,135, for the server to compare against its own copies.
		StringBuilder notesIdsMods = new StringBuilder();
		for(int i=0; i<notes.size(); i++) {
			Note n = notes.get(i);
			notesIdsMods.append(n.id+",");
			notesIdsMods.append(n.updatedTime+",");
		}
		response.code = 1;
		HttpClient httpClient = new HttpClient();
		ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
		postData.add(new Pair<String, String>("uid", ConfigStore.getInstance().uid));
		postData.add(new Pair<String, String>("token", ConfigStore.getInstance().token));
		postData.add(new Pair<String, String>("notes", noteJson.toString()));
		postData.add(new Pair<String, String>("groups", groupJson.toString()));
		postData.add(new Pair<String, String>("notesIdMods", notesIdsMods.toString()));
		postData.add(new Pair<String, String>("deleteIds", deleteIds));
		postData.add(new Pair<String, String>("contentChangedIds", contentChangedIds));
		postData.add(new Pair<String, String>("orderChanged", orderChanged ? "1" : "0"));
		try {
			postData.add(new Pair<String, String>("devName", URLEncoder.encode(android.os.Build.MODEL, "UTF-8")));
		} catch(Exception e) {
		}
		postData.add(new Pair<String, String>("syncId", ""+syncId));
		postData.add(new Pair<String, String>("localtime", ""+(new Date().getTime() / 1000)));
		// The same response object is passed in, and its code is read later on the main thread.
		ApiClient.request("https://notes-sync.example/sync", "POST", postData, response);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// A failed request marks the tags again, so the next sync sends them.
				if(response.code != 0 && groupsSent)
					notesChanged = true;
				handleSyncResponse(response, syncInfos);
			}
		});
	}
	
	/**
	 * Listeners are called on the main thread, through mainHandler.
	 */
	public static void addListener(SyncListener listener) {
		listeners.add(listener);
	}
	
	public static void removeListener(SyncListener listener) {
		listeners.remove(listener);
	}
}
