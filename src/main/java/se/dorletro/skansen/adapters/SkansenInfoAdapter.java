/*
 * Fills information list rows from SkansenInfo objects with a thumbnail, a header and an optional
 * description. Rows are inflated once and their child views are cached in a SkansenInfoHolder on
 * the row tag, so reused rows only rebind data. Thumbnails load through ImageManager when a URL is
 * present, and the others show the default drawable.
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
import se.dorletro.skansen.model.SkansenInfo;
import se.dorletro.skansen.util.ImageManager;

public class SkansenInfoAdapter extends ArrayAdapter<SkansenInfo>
{
	private final Context context;
	private final int layoutResourceId;
	private ArrayList<SkansenInfo> dataList;

	public SkansenInfoAdapter(Context context, int layoutResourceId, ArrayList<SkansenInfo> data)
	{
		super(context, R.id.txtHeader, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		dataList = data;
	}

	/**
	 * @return the dataList
	 */
	public ArrayList<SkansenInfo> getDataList()
	{
		return dataList;
	}

	/**
	 * @param dataList
	 *            the dataList to set
	 */
	public void setDataList(ArrayList<SkansenInfo> dataList)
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
	public SkansenInfo getItem(int position)
	{
		return dataList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		SkansenInfoHolder holderItem;
		if (row == null)
		{
			// The context must be an Activity. It is cast here for the inflater and again for
			// displayImage.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holderItem = new SkansenInfoHolder();
			holderItem.txtHeader = (TextView) row.findViewById(R.id.txtHeader);
			holderItem.imgThumbnail = (ImageView) row.findViewById(R.id.imgThumbnail);
			holderItem.txtDescription = (TextView) row.findViewById(R.id.txtDescription);
			// The holder tagged on the row lets later calls with this row as convertView skip the
			// findViewById lookups.
			row.setTag(holderItem);
		}
		else
		{
			holderItem = (SkansenInfoHolder) row.getTag();
		}

		SkansenInfo dataItem = dataList.get(position);
		holderItem.dataItem = dataItem;
		if (dataItem.getThumbnailUrl() != null)
		{
			// The URL is set as the image view's tag before the load is requested. This ties the
			// view to the image its current row needs.
			holderItem.imgThumbnail.setTag(dataItem.getThumbnailUrl());
			ImageManager.getImageManager(context).displayImage(dataItem.getThumbnailUrl(),
					(Activity) context, holderItem.imgThumbnail, true,
					R.drawable.pic_thumbnail_120_default);
		}
		else
		{
			holderItem.imgThumbnail.setImageResource(R.drawable.pic_thumbnail_120_default);
		}
		// With no description, the text is cleared so a recycled row does not keep the last one.
		if (dataItem.getDescription() != null)
		{
			holderItem.txtDescription.setText(dataItem.getDescription());
		}
		else
		{
			holderItem.txtDescription.setText("");
		}
		// The header is set on every call, so a recycled row never shows an earlier item's header.
		holderItem.txtHeader.setText(dataItem.getHeader());
		
		return row;
	}

	/**
	 * Holds the views of one row and the item last bound to it. It is created once per inflated
	 * row and reused through the row tag.
	 */
	public static class SkansenInfoHolder
	{
		SkansenInfo dataItem;
		ImageView imgThumbnail;
		TextView txtHeader;
		TextView txtDescription;
	}
}
