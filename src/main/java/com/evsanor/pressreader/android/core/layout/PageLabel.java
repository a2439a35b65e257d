/*
 * Page labels, called "Expunge" in the layout XML, are styled text boxes placed over page regions.
 * LabelParser reads them per library item from a printLabels element and replaces that item's rows
 * in ExpungeTable. loadLabels reads an issue's rows back from a cursor, and draw paints one label
 * onto a canvas, scaled and offset from page coordinates.
 */
package com.evsanor.pressreader.android.core.layout;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.database.ExpungeTable;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public final class PageLabel
{
	public long libraryItemId;
	public int pageNumber;
	
	public String text;
	public int orientation;
	public String fontName;
	public int fontSize;
	/**
	 * Colors parsed from XML always have full alpha; loadLabels takes them as stored.
	 */
	public int fontColor;
	public BorderStyle borderStyle;
	public BorderThickness borderThickness;
	public int borderColor;
	public int fillColor;
	
	/**
	 * Rectangles in page units; draw scales them by scaleFactor and offsets them by cx and cy.
	 */
	public List<Bounds> rects = new ArrayList<Bounds>();
	
	/**
	 * Names must match the XML "BorderStyle" values exactly for valueOf, and loadLabels reads this
	 * by ordinal, so the order of the constants matters.
	 */
	public enum BorderStyle
	{
		None,
		Solid
	}
	
	/**
	 * draw insets the fill by ordinal + 1 page units: Thin 1, Medium 2, Thick 3; loadLabels also
	 * reads this by ordinal.
	 */
	public enum BorderThickness
	{
		Thin,
		Medium,
		Thick
	}
	
	/**
	 * Listeners share the two holders: a Page start sets the page number, an Expunge start creates
	 * the label that Rect ends add to, and the end of printLabels saves the list.
	 */
	public static final class LabelParser
	{
		List<PageLabel> labels = new ArrayList<PageLabel>();
		
		public LabelParser(final MyLibraryItem libraryItem, final String layoutNamespace, Element printLabels) 
		{
			printLabels.setEndElementListener(new EndElementListener() 
			{
				@Override
				public void end() 
				{
					// With no labels parsed, the stored labels for the item are left untouched;
					// otherwise they are deleted before the new ones are saved.
					if (!labels.isEmpty())
					{
						ExpungeTable.deleteExpunges(libraryItem);
						ExpungeTable.saveExpunges(labels);
					}
				}
			});
			
			final Holder<Integer> pageNumber = new Holder<Integer>();
			final Holder<PageLabel> currentLabel = new Holder<PageLabel>();
			
			Element pageElement = printLabels.getChild(layoutNamespace, "Page");
			
			pageElement.setStartElementListener(new StartElementListener() 
			{
				@Override
				public void start(Attributes attributes) 
				{
					pageNumber.value = Integer.valueOf(attributes.getValue("PageNumber"));
				}
			});
			
			Element labelElement = pageElement.getChild(layoutNamespace, "Expunge");
					
			labelElement.setStartElementListener(new StartElementListener() 
			{
				@Override
				public void start(Attributes attributes) 
				{
					PageLabel label = new PageLabel();
					currentLabel.value = label;
					
					label.libraryItemId = libraryItem.getLibraryId();
					// Takes the number from the enclosing Page element's start.
					label.pageNumber = pageNumber.value;
					
					label.text = attributes.getValue("Label");
					label.orientation = Integer.parseInt(attributes.getValue("LabelOrientation"));
					label.fontName = attributes.getValue("FontName");
					label.fontSize = Integer.parseInt(attributes.getValue("FontSize"));
					// OR-ing in 0xFF000000 forces full alpha: FontColor 16711680 (0xFF0000)
					// becomes opaque red 0xFFFF0000.
					label.fontColor = Integer.parseInt(attributes.getValue("FontColor")) | 0xFF000000;
					
					// valueOf throws IllegalArgumentException unless the attribute is exactly a
					// constant's name.
					label.borderStyle = BorderStyle.valueOf(attributes.getValue("BorderStyle"));
					label.borderThickness = BorderThickness.valueOf(attributes.getValue("BorderThickness"));
					label.borderColor = Integer.parseInt(attributes.getValue("BorderColor")) | 0xFF000000;
					label.fillColor = Integer.parseInt(attributes.getValue("FillColor")) | 0xFF000000;
					
					labels.add(label);
				}
			});
			
			Element rectElement = labelElement.getChild(layoutNamespace, "Rect");
			
			rectElement.setEndTextElementListener(new EndTextElementListener() 
			{
				@Override
				public void end(String body) 
				{
					// Adds to the label created by the most recent Expunge start.
					currentLabel.value.rects.add(Bounds.parse(body));
				}
			});
		}
	}

	/**
	 * Returns null if the query gives no cursor. The cursor is closed in every case, and if a
	 * row's rects JSON fails to parse, that label keeps its empty rect list.
	 */
	public static List<PageLabel> loadLabels(Issue issue)
	{
		Cursor cursor = ExpungeTable.queryExpunges(issue.library);
		
		if (cursor == null)
			return null;
		
		// The anonymous TypeToken subclass keeps the generic type ArrayList<Bounds> so Gson can
		// build Bounds elements.
		final Type RECT_LIST_TYPE = new TypeToken<ArrayList<Bounds>>() {} .getType();
		
		List<PageLabel> labels = new ArrayList<PageLabel>();
		
		try
		{
			int my_library_item_id_column = cursor.getColumnIndex("my_library_item_id");
			int page_number_column = cursor.getColumnIndex("page_number");
			int label_column = cursor.getColumnIndex("label");
			int label_orientation_column = cursor.getColumnIndex("label_orientation");
			int font_name_column = cursor.getColumnIndex("font_name");
			int font_size_column = cursor.getColumnIndex("font_size");
			int font_color_column = cursor.getColumnIndex("font_color");
			int border_style_column = cursor.getColumnIndex("border_style");
			int border_thickness_column = cursor.getColumnIndex("border_thickness");
			int border_color_column = cursor.getColumnIndex("border_color");
			int fill_color_column = cursor.getColumnIndex("fill_color");
			int rects_column = cursor.getColumnIndex("rects");
			
			while (cursor.moveToNext())
			{
				PageLabel label = new PageLabel();

				label.libraryItemId = cursor.getLong(my_library_item_id_column);
				label.pageNumber = cursor.getInt(page_number_column);
				label.text = cursor.getString(label_column);
				label.orientation = cursor.getInt(label_orientation_column);
				label.fontName = cursor.getString(font_name_column);
				label.fontSize = cursor.getInt(font_size_column);
				label.fontColor = cursor.getInt(font_color_column);
				label.borderStyle = BorderStyle.values()[cursor.getInt(border_style_column)];
				label.borderThickness = BorderThickness.values()[cursor.getInt(border_thickness_column)];
				label.borderColor = cursor.getInt(border_color_column);
				label.fillColor = cursor.getInt(fill_color_column);

				try
				{
					Gson gson = new Gson();
					label.rects = gson.fromJson(cursor.getString(rects_column), RECT_LIST_TYPE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				labels.add(label);
			}
		}
		finally
		{
			cursor.close();
		}
		
		return labels;
	}

	/**
	 * Skips rects that miss the canvas. For a solid border it fills the whole rect in the border
	 * color and then insets the fill, and it lays the text out centered within the filled area.
	 */
	public final void draw(Canvas canvas, float cx, float cy, float scaleFactor) 
	{
		Paint fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);				
		
		Paint borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.FILL);
		borderPaint.setColor(borderColor);
		
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(fontColor);
		// Dividing by density and converting as sp makes the size fontSize * scaleFactor * the
		// font scale in pixels: 10 at scale 2 with font scale 1 gives 20 px.
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize * scaleFactor / DisplayUtils.density, PressReaderApplication.instance.getResources().getDisplayMetrics()));
		textPaint.setAntiAlias(true);
		
		for (Bounds r : this.rects)
		{
			float left = cx + r.left * scaleFactor;
			float top = cy + r.top * scaleFactor;
			float right = cx + (r.left + r.width) * scaleFactor;
			float bottom = cy + (r.top + r.height) * scaleFactor;
			
			// The canvas bounds; a label rect that does not intersect them is not drawn.
			RectF marker = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			RectF labelRect = new RectF(left, top, right, bottom); 

			if (RectF.intersects(labelRect, marker))
			{
				if (this.borderStyle == BorderStyle.Solid)
				{
					canvas.drawRect(labelRect, borderPaint);

					// The fill is inset by the border thickness so the border stays visible
					int distance = this.borderThickness.ordinal() + 1; 
					// Example: Medium thickness (2) at scale 3 insets each side by 6 px, leaving a
					// 6 px border.
					labelRect.set(left + distance * scaleFactor, 
							top + distance * scaleFactor, 
							right - distance * scaleFactor, 
							bottom - distance * scaleFactor);
				}

				canvas.drawRect(labelRect, fillPaint);

				if (!TextUtils.isEmpty(this.text)) 
				{
					// The layout width is the fill width truncated to an int, with line spacing
					// multiplier 1 and no extra spacing.
					StaticLayout staticLayout = new StaticLayout(this.text, textPaint, (int) labelRect.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
					canvas.save();
					canvas.translate(labelRect.left, labelRect.top);
					staticLayout.draw(canvas);
					canvas.restore();
				}
			}
		}
	}
	
}
