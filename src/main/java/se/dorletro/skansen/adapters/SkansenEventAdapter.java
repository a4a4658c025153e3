/*
 * Fills calendar list rows from SkansenEvent objects. Each row shows a thumbnail, the title, the
 * first start and end time, and the location name. getView inflates a row once and caches its
 * child views in a SkansenEventHolder kept as the row's tag, so recycled rows only rebind data.
 * Thumbnails with a URL are loaded through ImageManager, and the others get the default drawable.
 */
package se.dorletro.skansen.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.dorletro.skansen.R;
import se.dorletro.skansen.model.SkansenEvent;
import se.dorletro.skansen.util.ImageManager;

public class SkansenEventAdapter extends ArrayAdapter<SkansenEvent>
{
	private final Context context;
	private final int layoutResourceId;
	private ArrayList<SkansenEvent> dataList;

	public SkansenEventAdapter(Context context, int layoutResourceId, ArrayList<SkansenEvent> dataList)
	{
		super(context, R.id.txtDescription, dataList);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.dataList = dataList;
	}

	/**
	 * @return the dataList
	 */
	public ArrayList<SkansenEvent> getDataList()
	{
		return dataList;
	}

	/**
	 * @param dataList
	 *            the dataList to set
	 */
	public void setDataList(ArrayList<SkansenEvent> dataList)
	{
		this.dataList = dataList;
	}

	// Count and items come from dataList, so a list given to setDataList replaces the one given
	// to the constructor.
	@Override
	public int getCount()
	{
		return dataList.size();
	}

	@Override
	public SkansenEvent getItem(int position)
	{
		return dataList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		SkansenEventHolder holderItem;
		if (row == null)
		{
			// The context is cast to Activity here and in displayImage, so the adapter must be
			// built with an Activity or this throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holderItem = new SkansenEventHolder();
			holderItem.imgThumbnail = (ImageView) row.findViewById(R.id.imgThumbnail);
			holderItem.txtHeader = (TextView) row.findViewById(R.id.txtHeader);
			holderItem.txtDescription = (TextView) row.findViewById(R.id.txtDescription);
			holderItem.txtStartLocation = (TextView) row.findViewById(R.id.txtStartLocation);
			// The holder is stored as the row's tag so that a recycled convertView can reach its
			// child views without calling findViewById again.
			row.setTag(holderItem);
		}
		else
		{
			holderItem = (SkansenEventHolder) row.getTag();
		}

		SkansenEvent dataItem = dataList.get(position);
		holderItem.dataItem = dataItem;
		if (dataItem.getThumbnailUrl() != null)
		{
			// The image view is tagged with the URL before displayImage starts, so while the load
			// runs the tag names the image this row now wants.
			holderItem.imgThumbnail.setTag(dataItem.getThumbnailUrl());
			ImageManager.getImageManager(context).displayImage(dataItem.getThumbnailUrl(),
					(Activity) context, holderItem.imgThumbnail, true,
					R.drawable.pic_thumbnail_120_default);
		}
		else
		{
			holderItem.imgThumbnail.setImageResource(R.drawable.pic_thumbnail_120_default);
		}

		// The time range and the header are set only when the event has a title.
		if (dataItem.getTitle() != null)
		{
			// formatStartEndTime joins the two strings, so "10:00" and "11:00" give "10:00 -
			// 11:00". A null becomes the text "null" through string concatenation.
			holderItem.txtDescription.setText(formatStartEndTime(dataItem.getFirstStartTime(),
					dataItem.getEndTimeForStartTime(dataItem.getFirstStartTime())));
			holderItem.txtHeader.setText(dataItem.getTitle());
		}
		if (dataItem.getEventLocation() != null)
		{
			holderItem.txtStartLocation.setText(dataItem.getEventLocation().getTitle());
		}
		else
		{
			// The location is cleared so a recycled row does not keep the previous event's
			// location.
			holderItem.txtStartLocation.setText("");
		}
		return row;
	}

	private static String formatStartEndTime(String start, String end)
	{
		return start + " - " + end;
	}

	/**
	 * Caches the row's child views and the event bound to it. getView creates it once per inflated
	 * row and reuses it through the row tag.
	 */
	public static class SkansenEventHolder
	{
		SkansenEvent dataItem;
		ImageView imgThumbnail;
		TextView txtHeader;
		TextView txtDescription;
		TextView txtStartLocation;
	}
}
