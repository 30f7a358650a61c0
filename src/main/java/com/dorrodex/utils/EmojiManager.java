/*
 * Holds a lazily built list of 124 emoji entries, each mapping a face string to a drawable
 * resource. It decodes an entry's bitmap on first request and caches it on that entry. Every
 * public lookup calls ensureLoaded first, so the list is filled on first use.
 */
package com.dorrodex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class EmojiManager
{
	/**
	 * Created by the first getInstance call; later calls return it and ignore the context they
	 * pass.
	 */
	static private EmojiManager instance = null;
	private Context context = null;
	
	public static class Emoji
	{
		public int resourceId;
		public Bitmap bitmap;
		public String face;
	}
	
	private ArrayList<Emoji> emojis = new ArrayList<Emoji>();
	
	public EmojiManager(Context c)
	{
		this.context = c;
	}
	
	static public EmojiManager getInstance(Context context)
	{
		if (instance==null) 
			instance = new EmojiManager(context);
		return instance;
	}
	
	public int getCount()
	{
		ensureLoaded();
		return emojis.size();
	}
	
	public Emoji getEmojiAt(int index)
	{
		ensureLoaded();
		Emoji emoji =null;
		if (index>=0 && index<emojis.size())
			emoji = emojis.get(index);
		return emoji;
	}
	
	public Emoji findEmoji(String face)
	{
		ensureLoaded();
		int count = emojis.size();
		for (int i=0;i<count;i++)
		{
			Emoji emoji = emojis.get(i);
			if (emoji.face.equals(face))
				return emoji;
		}
		return null;
	}
	
	public Bitmap getBitmapAt(int index)
	{
		ensureLoaded();
		if (index>=0 && index<emojis.size())
		{
			Emoji emoji = emojis.get(index);
			// Decoded only once per entry; later calls return the same Bitmap.
			if (emoji.bitmap==null)
				emoji.bitmap = BitmapFactory.decodeResource(context.getResources(), emoji.resourceId);
			return emoji.bitmap;
		}
		return null;
	}
	
	public Bitmap getBitmapByFace(String face)
	{
		ensureLoaded();
		int count = emojis.size();
		for (int i=0;i<count;i++)
		{
			Emoji emoji = emojis.get(i);
			if (emoji.face.equals(face))
			{
				if (emoji.bitmap==null)
					emoji.bitmap = BitmapFactory.decodeResource(context.getResources(), emoji.resourceId);
				return emoji.bitmap;
			}
		}
		
		return null;
	}
	
	public void ensureLoaded()
	{
		if (emojis.size()==0)
		{
			// Faces are numbered from 4096 while resource names count from 1: j=1 gives
			// "emoji_001" and "face-4096", and j=124 gives "emoji_124" and "face-4219".
			int i=4096;
			for (int j=1;j<=124;j++)
			{
				Emoji e = new Emoji();
				e.resourceId = context.getResources().getIdentifier(String.format("emoji_%03d", j), "drawable", context.getPackageName());
				e.face = "face-" + i;
				emojis.add(e);
				i++;
			}
		}		
	}
}
