/*
 * Fills route list rows from SkansenRoute objects with a thumbnail, the title, the estimated time
 * in minutes and the first location as the start. Because getCount and getItem are not overridden,
 * ArrayAdapter works from the list passed to super, which is the same list that getView reads as
 * dataList. Child views are cached in a SkansenRouteHolder on the row tag for reuse.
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
import se.dorletro.skansen.model.SkansenRoute;
import se.dorletro.skansen.util.ImageManager;

public class SkansenRouteAdapter extends ArrayAdapter<SkansenRoute>
{
	private final Context context;
	private final int layoutResourceId;
	private final ArrayList<SkansenRoute> dataList;

	public SkansenRouteAdapter(Context context, int layoutResourceId, ArrayList<SkansenRoute> data)
	{
		super(context, R.id.txtHeader, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		dataList = data;
	}

	/**
	 * @return the dataList
	 */
	public ArrayList<SkansenRoute> getDataList()
	{
		return dataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		SkansenRouteHolder holderItem;

		if (row == null)
		{
			// The context must be an Activity, because it is cast for both the inflater and the
			// image loader.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holderItem = new SkansenRouteHolder();
			holderItem.imgThumbnail = (ImageView) row.findViewById(R.id.imgThumbnail);
			holderItem.txtHeader = (TextView) row.findViewById(R.id.txtHeader);
			holderItem.txtDescription = (TextView) row.findViewById(R.id.txtDescription);
			holderItem.txtStartLocation = (TextView) row.findViewById(R.id.txtStartLocation);
			row.setTag(holderItem);
		}
		else
		{
			holderItem = (SkansenRouteHolder) row.getTag();
		}

		SkansenRoute dataItem = dataList.get(position);
		holderItem.dataItem = dataItem;
		if (dataItem.getThumbnailUrl() != null)
		{
			holderItem.imgThumbnail.setTag(dataItem.getThumbnailUrl());
			ImageManager.getImageManager(context).displayImage(dataItem.getThumbnailUrl(),
					(Activity) context, holderItem.imgThumbnail, true,
					R.drawable.pic_thumbnail_120_default);
		}
		else
		{
			holderItem.imgThumbnail.setImageResource(R.drawable.pic_thumbnail_120_default);
		}
		holderItem.txtHeader.setText(dataItem.getTitle());
		// For example, an estimate of 45 shows as "45 " followed by the short minutes string from
		// resources.
		holderItem.txtDescription.setText(dataItem.getEstimatedRouteTimeInMinutes() + " " + context.getString(R.string.txt_min_short));
		// Every route needs at least one location. An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		holderItem.txtStartLocation.setText("Start: " + dataItem.getLocations().get(0).getTitle());
		return row;
	}

	public static class SkansenRouteHolder
	{
		SkansenRoute dataItem;
		ImageView imgThumbnail;
		TextView txtHeader;
		TextView txtDescription;
		TextView txtStartLocation;
	}
}
