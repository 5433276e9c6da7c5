package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs
{
	static AlertDialog createAboutDialog(Context context)
	{
		String s1 = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
		// The same themed context both inflates the view and builds the dialog, so both take the
		// AboutDialog style.
		ContextThemeWrapper contextthemewrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
		View view = View.inflate(contextthemewrapper, R.layout.about_dialog, null);
		// Html.fromHtml renders markup in the formatted string, such as the bold tags around the
		// developer name below.
		TextView textview = (TextView)view.findViewById(R.id.app_version);
		if (textview != null)
			textview.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, new Object[] { getVersionName(context) })));
		TextView textview1 = (TextView)view.findViewById(R.id.app_developer);
		if (textview1 != null)
		{
			textview1.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, new Object[] { "<b>Example Developer</b>" })));
			// 0 is View.VISIBLE; the 8 used below is View.GONE, which also frees the view's space
			// in the layout.
			textview1.setVisibility(0);
		}
		TextView textview2 = (TextView)view.findViewById(R.id.build_version);
		if (textview2 != null)
			textview2.setText(context.getString(R.string.about_dialog_build_version, new Object[] { "4.6.2/336" }));
		TextView textview3 = (TextView)view.findViewById(R.id.copyright);
		if (textview3 != null)
			textview3.setText(context.getString(R.string.about_dialog_copyright, new Object[] { "2016" }));
		View view1 = view.findViewById(R.id.about_separator);
		if (view1 != null)
			view1.setVisibility(0);
		View view2 = view.findViewById(R.id.about_andromo);
		if (view2 != null)
			view2.setVisibility(8);
		View view3 = view.findViewById(R.id.andromo_logo);
		if (view3 != null)
			view3.setVisibility(8);
		View view4 = view.findViewById(R.id.andromo_banner);
		if (view4 != null)
			view4.setVisibility(8);
		TextView textview4 = (TextView)view.findViewById(R.id.custom_text);
		if (textview4 != null)
			textview4.setVisibility(8);
		Analytics.init();
		View view5 = view.findViewById(R.id.analytics_notice);
		if (view5 != null)
			view5.setVisibility(8);
		// A null OK listener means the button only dismisses the dialog.
		return new AlertDialog.Builder(contextthemewrapper)
		     .setTitle(s1)
		     .setView(view)
		     .setPositiveButton(android.R.string.ok, null)
		     .setIcon(R.drawable.ic_launcher_icon)
		     .create();
	}

	/**
	 * Reads versionName for this app's own package; if the lookup throws NameNotFoundException,
	 * the empty string is returned instead.
	 */
	private static String getVersionName(Context context)
	{
		String s = "";
		try
		{
			s = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return s;
	}
}
