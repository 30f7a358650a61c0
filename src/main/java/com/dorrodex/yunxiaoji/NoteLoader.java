/*
 * Loads note content in the background, one note id at a time, through a lazily created single
 * instance. enqueue adds an id to a FIFO list and starts a worker thread if none is running; the
 * worker takes ids in order, looks up each note, loads its content and announces CONTENT_LOADED
 * with the note id through EventBus, which delivers it on the main thread. The worker stops once
 * the list is empty, and the loading flag decides whether the next enqueue needs a new thread.
 */
package com.dorrodex.yunxiaoji;

import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.utils.AppUtils;

import java.util.ArrayList;

public class NoteLoader
{
    private static NoteLoader instance;
    private boolean loading = false;
    private ArrayList<Long> pendingIds = new ArrayList<>();

    public static NoteLoader getInstance()
    {
        if (instance == null)
        {
            instance = new NoteLoader();
        }
        return instance;
    }

    private Long pollNextId()
    {
        synchronized (pendingIds)
        {
            if (pendingIds.size() == 0)
            {
                // Cleared under the lock, so an id enqueued now starts a fresh worker.
                loading = false;
                return null;
            }
            Long id = pendingIds.get(0);
            pendingIds.remove(0);
            return id;
        }
    }

    public void enqueue(long id)
    {
        synchronized (pendingIds)
        {
            // item == id unboxes item and compares values, as does the contains check below, so an
            // id already waiting is ignored; an id already taken by the worker can be queued
            // again.
            for (Long item : pendingIds)
            {
                if (item == id)
                {
                    return;
                }
            }
            if (!pendingIds.contains(id))
            {
                pendingIds.add(id);
                // Called while holding the pendingIds lock, the same lock under which pollNextId
                // clears loading, so an id cannot be left queued with no worker to drain it.
                startWorker();
            }
        }
    }

    private void startWorker()
    {
        if (loading)
        {
            return;
        }

        loading = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    Long id = pollNextId();
                    if (id == null)
                    {
                        // pollNextId has cleared the flag, so the next enqueue starts a fresh
                        // worker thread.
                        break;
                    }

                    Note n = NoteManager.findNoteById(id);
                    // An id with no matching note is skipped with no event sent.
                    if (n != null)
                    {
                        AppUtils.loadNoteContent(n, 200);
                        // Dispatched from the worker thread, so EventBus posts delivery to the
                        // main looper; the argument is the note's id field.
                        EventBus.dispatch(EventType.CONTENT_LOADED, n.id);
                    }
                }
            }
        }).start();
    }
}
