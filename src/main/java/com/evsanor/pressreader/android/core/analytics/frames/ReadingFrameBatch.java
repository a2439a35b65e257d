/*
 * Collects reading frames for one view (pages, articles or radio) in a concurrent queue and turns
 * them into JSON, either as a bare frames array or as a payload object that adds the view name and
 * the user's local time and zone offset. stampCurrentTime has to run before a payload is built for
 * the time fields to appear. addFrame reports when the batch reaches 30 frames, and clear empties
 * the queue. payloadFromJsonLists builds the same payload from arrays that toJson produced
 * earlier.
 */
package com.evsanor.pressreader.android.core.analytics.frames;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReadingFrameBatch
{
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Set only by stampCurrentTime; both stay null until it runs.
	 */
	protected String currentTime;
	protected String timeOffset;
	protected final String view;

	/**
	 * 0 for pages, 1 for articles and 2 for radio, as set by the factory methods.
	 */
	protected final int kind;
	protected final ConcurrentLinkedQueue<ReadingFrame> frames;

	private ReadingFrameBatch(final String view, final int kind)
	{
		this.view = view;

		this.kind = kind;
		frames = new ConcurrentLinkedQueue<ReadingFrame>();
	}

	public final ConcurrentLinkedQueue<ReadingFrame> getFrames()
	{
		return frames;
	}

	public final void clear()
	{
		frames.clear();
	}

	public final boolean addFrame(final ReadingFrame frame)
	{
		frames.add(frame);
		// The frame is queued either way; the result says whether the batch is now full, e.g. with
		// 29 queued, adding one gives 30 and returns true.
		return frames.size() >= 30;
	}

	/**
	 * A bare array with no view or time fields, the form payloadFromJsonLists merges later; null
	 * if any frame fails to serialise.
	 */
	public final String toJson()
	{
		try
		{
			JSONArray list = new JSONArray();
			for (ReadingFrame frame : frames)
			{
				list.put(frame.toJson());
			}

			return list.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public final String toPayload()
	{
		try
		{
			JSONArray list = new JSONArray();
			for (ReadingFrame frame : frames)
			{
				list.put(frame.toJson());
			}

			return buildPayload(list);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Concatenates several JSON array strings into one frames array, e.g. "[a,b]" and "[c]" give
	 * [a,b,c], then wraps it with this batch's view and time fields; one malformed string makes
	 * the whole call return null.
	 */
	public final String payloadFromJsonLists(final ArrayList<String> jsonLists)
	{
		try
		{
			JSONArray list = new JSONArray();
			for (String jsonList : jsonLists)
			{
				JSONArray items = new JSONArray(jsonList);
				for (int i = 0, count = items.length(); i < count; ++i)
				{
					list.put(items.get(i));
				}
			}

			return buildPayload(list);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public final String buildPayload(JSONArray frames) throws JSONException
	{
		JSONObject payload = new JSONObject();
		// org.json's put removes the key for a null value, so before stampCurrentTime the payload
		// holds only view and frames.
		payload.put("userCurrentTime",	currentTime);
		payload.put("userTimeOffset",	timeOffset);
		payload.put("view",				view);
		payload.put("frames",				frames);

		return payload.toString();
	}


	/**
	 * Builds the payload from the frames that the source gives; null when a frame fails to
	 * serialise.
	 */
	public final String buildPayload(final DataSource source)
	{
		try
		{
			JSONArray list = new JSONArray();
			for (ReadingFrame frame : source.getFrames())
			{
				list.put(frame.toJson());
			}

			return buildPayload(list);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Hands frames that are not held in a batch to buildPayload.
	 */
	public interface DataSource
	{
		List<ReadingFrame> getFrames();
	}

	public final int getKind()
	{
		return kind;
	}

	public final void stampCurrentTime()
	{
		Calendar calendar = Calendar.getInstance();
		currentTime = DATE_FORMAT.format(calendar.getTime());
		// Minutes to add to local time to reach UTC, from the zone's raw offset: at UTC+2
		// ZONE_OFFSET is 7200000 ms, divided by 60000 is 120, stored as "-120".
		timeOffset = String.valueOf(-calendar.get(Calendar.ZONE_OFFSET)/60000);
	}

	public static ReadingFrameBatch forKind(final int kind)
	{
		switch (kind)
		{
			case 0:
				return forPages();
			// Kinds 1 and 3 both give an articles batch whose kind is 1, so getKind returns 1 even
			// when 3 was asked for; any other value throws IllegalArgumentException.
			case 1:
			case 3:
				return forArticles();
			case 2:
				return forRadio();
			default:
				throw new IllegalArgumentException();
		}
	}

	public static ReadingFrameBatch forPages()
	{
		return new ReadingFrameBatch("Pages", 0);
	}

	public static ReadingFrameBatch forArticles()
	{
		return new ReadingFrameBatch("Articles", 1);
	}

	public static ReadingFrameBatch forRadio()
	{
		return new ReadingFrameBatch("Radio", 2);
	}

	public final boolean allFramesValid()
	{
		boolean result = true;
		// An empty batch counts as invalid, and &= does not short-circuit, so isValid runs on
		// every frame even after one has failed.
		result &= frames.size() > 0;

		for (ReadingFrame frame : frames)
		{
			result &= frame.isValid();
		}

		return result;
	}
}
