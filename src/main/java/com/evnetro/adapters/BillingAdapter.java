/*
 * Binds each row of a billing cursor into an item_billing list view. newView only inflates the
 * layout, and bindView does the rest: it reads the row's columns, parses its stored timestamp and
 * turns it into a day label (today, yesterday, or a month pattern filled with the day) plus an
 * H:MM time. A row whose description equals ResumeFragment.IS_DATE_TITLE becomes a short,
 * non-clickable day header. Every other row becomes a 50 dp entry whose signed minute amount,
 * color and icon depend on its billing type, and whose parts all open BillingDetailActivity with
 * the row's values. Because CursorAdapter recycles views, each branch resets every property the
 * other branch changes.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.activities.BillingDetailActivity;
import com.evnetro.fragments.ResumeFragment;
import com.evnetro.utils.DBAdapter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Cursor-backed list adapter. The constants below are the codes read from the billing type column,
 * and bindView's switch maps them to icons, colors and the sign of the amount.
 */
public class BillingAdapter extends CursorAdapter
{
    private Context context;
    
    private Cursor c;
    
    /**
     * Call charges are the only type shown as a deduction: a red minus amount, or the free label
     * when the minutes are zero.
     */
    public final static int BILLING_TYPE_CALL = 1;
    
    /**
     * Generic credit, handled by the same branch as any unlisted type code.
     */
    public final static int BILLING_TYPE_BILLING_GENERIC = 9;
    
    /**
     * Store purchase codes 20, 21 and 23 share the store-buy icon.
     */
    public final static int BILLING_TYPE_STORE_BUY_GENERIC = 20;
    public final static int BILLING_TYPE_STORE_BUY_PLAYSTORE = 21;
    public final static int BILLING_TYPE_STORE_BUY_APPLE = 23;
    
    /**
     * Subscription codes 22 and 24 share the subscription icon. Their values interleave with the
     * store-buy codes, so the switch lists each code rather than testing a numeric range.
     */
    public final static int BILLING_TYPE_SUBSCRIPTION_PLAYSTORE = 22;
    public final static int BILLING_TYPE_SUBSCRIPTION_APPLE = 24;
    
    /**
     * Reward codes 40 to 44 all show the reward icon and a green plus amount.
     */
    public final static int BILLING_TYPE_REWARD_GENERIC = 40;
    public final static int BILLING_TYPE_REWARD_REFERED = 41;
    public final static int BILLING_TYPE_REWARD_VIDEO_VIEW = 42;
    public final static int BILLING_TYPE_REWARD_SURVEY = 43;
    public final static int BILLING_TYPE_REWARD_APP_INSTALL = 44;
    
    public BillingAdapter(Context context, Cursor c)
    {
        // The false flag turns off automatic requery, so new billing rows reach the list only when
        // the adapter is given a fresh cursor.
        super(context, c,false);
        
        this.context = context;
        
        this.c = c;
    }
    
    @Override
    public View newView(Context context, final Cursor c, ViewGroup parent)
    {
        // Inflates without attaching to the parent so that the list supplies the layout params.
        // All content is filled in bindView, which CursorAdapter calls for new and recycled views
        // alike.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_billing, parent, false);
    }
    
    @Override
    public void bindView(View view, final Context context, Cursor cursor) 
    {
        // Today's day, month and year are taken once per bind and compared below with the row's
        // date to pick the day label.
        Calendar  calendarCourrent = Calendar.getInstance();
        
        final int mDayCourrent = calendarCourrent.get(Calendar.DAY_OF_MONTH);
        final int mMounthCourrent = calendarCourrent.get(Calendar.MONTH);
        final int mYearCourrent= calendarCourrent.get(Calendar.YEAR);
        
        final String description = cursor.getString(DBAdapter.COL_DESCRIPTION_TABLE_BILLING);
        final String detail = cursor.getString(DBAdapter.COL_DETAIL_TABLE_BILLING);
        final double minutes = cursor.getDouble(DBAdapter.COL_MINUTES_TABLE_BILLING);
        final long seconds = cursor.getLong(DBAdapter.COL_SECONDS_TABLE_BILLING);
        
        final int type = cursor.getInt(DBAdapter.COL_TYPE_TABLE_BILLING);
        
        // The timestamp is stored as text in yyyy-MM-dd HH:mm:ss form and is parsed in the
        // device's default time zone.
        String rawDate = cursor.getString(DBAdapter.COL_DATE_STRING_TABLE_BILLING);
        
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        Calendar calendar = Calendar.getInstance();
        
        try
        {
            Date parsedDate = formatter.parse(rawDate);
            
            calendar.setTime(parsedDate);
        }
        catch (ParseException e)
        {
            // If parsing fails, calendar keeps the current time, so the row is labelled today and
            // shows the present hour and minute.
            e.printStackTrace();
        }

        // MONTH is zero-based (January is 0), which matches the index into the month pattern array
        // below.
        final int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        final int mMinutes = calendar.get(Calendar.MINUTE);
        final int mMonth = calendar.get(Calendar.MONTH);
        final int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        final int mYear = calendar.get(Calendar.YEAR);

        TextView textViewTime = (TextView) view.findViewById(R.id.txt_vw_time);
        TextView textViewDescription = (TextView) view.findViewById(R.id.txt_vw_description);
        TextView textViewDetail = (TextView) view.findViewById(R.id.txt_vw_detail);
        TextView textViewMinutes = (TextView) view.findViewById(R.id.txt_vw_minutes);
        TextView textViewSeconds = (TextView) view.findViewById(R.id.txt_vw_seconds);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        
        LinearLayout viewContent = (LinearLayout) view.findViewById(R.id.view_content);
        
        View titleSeparator = view.findViewById(R.id.title_separator);
        
        // Each entry is used as a format pattern that takes the day number and is indexed by the
        // zero-based month, so the array needs twelve entries.
        String[] mounths = context.getResources().getStringArray(R.array.prefix_mounths);
        
        // Gives two fixed decimals using the default locale's symbols: 2.5 minutes becomes 2.50,
        // or 2,50 in locales that use a comma.
        DecimalFormat deci = new DecimalFormat("0.00");
        
        final String minutesString = deci.format(minutes);
        
        final String dateString;
        
        //hoy
        if(mDayCourrent == mDay && mMounthCourrent == mMonth && mYearCourrent == mYear)
        {
            // The row falls on the same calendar day as now.
            dateString = context.getResources().getString(R.string.today);
            
        }
        //ayer
        else if(mDayCourrent - 1 == mDay && mMounthCourrent == mMonth && mYearCourrent == mYear)
        {
            // Covers the previous day within the same month and year. On the 1st, mDayCourrent - 1
            // is 0 and never matches, so the next two cases handle month and year boundaries.
            dateString = context.getResources().getString(R.string.yesterday);
        }
        //ayer (last day of the previous month)
        else if(mDayCourrent == 1 && mDay == calendar.getActualMaximum(Calendar.DAY_OF_MONTH) && mMounthCourrent - 1 == mMonth && mYearCourrent == mYear)
        {
            // Today is the 1st and the row is on the last day of the previous month in the same
            // year. getActualMaximum is taken from the row's calendar, so on 1 March a row dated
            // 28 February in a non-leap year matches: the maximum is 28, and month 1 equals 2 - 1.
            dateString = context.getResources().getString(R.string.yesterday);
        }
        //ayer (last day of the previous year)
        else if(mDayCourrent == 1 && mMounthCourrent == Calendar.JANUARY && mDay == 31 && mMonth == Calendar.DECEMBER && mYearCourrent - 1 == mYear)
        {
            // Handles the year boundary, which the previous case cannot, because January minus one
            // is -1 and the years differ. A row dated 31 December of the prior year, viewed on 1
            // January, is labelled yesterday.
            dateString = context.getResources().getString(R.string.yesterday);
        }
        else
        {
            // Anything older, or dated in the future, shows the month pattern filled with the day
            // number.
            dateString = String.format(mounths[mMonth], mDay);
        }
        
        //isDate Title
        // Rows whose description is the marker "isDateTitle" are section headers showing only
        // the day label.
        if(description.equals(ResumeFragment.IS_DATE_TITLE))
        {
            //heigh title
            
            // Convert 40dps to pixels, based on density scale
            float scale = view.getContext().getResources().getDisplayMetrics().density;
            // Converts dp to pixels for the header height. At a density of 2.0 this gives 40 * 2 +
            // 0.5 = 80.5, truncated to 80 px, and the added 0.5 rounds to the nearest pixel.
            int dps = 40;
            
            int pixels = (int) (dps * scale + 0.5f);

             // The height is written into the existing params because a recycled view may still
             // carry the 50 dp height of a regular row.
             LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewContent.getLayoutParams();
             params.height = pixels;
             viewContent.setLayoutParams(params);
            
            // Clearing the texts and hiding the detail, seconds and icon leaves only the day
            // label. setClickable(false) is needed because a recycled view may still hold the
            // click listeners set for a regular row.
            textViewTime.setText("");
            textViewTime.setClickable(false);
            
            textViewDetail.setVisibility(View.GONE);
            
            textViewMinutes.setText("");
            textViewMinutes.setClickable(false);
            textViewSeconds.setVisibility(View.GONE);
            
            imageView.setVisibility(View.GONE);
            
            textViewDescription.setClickable(false);
            textViewDescription.setText(dateString);
            textViewDescription.setPadding(0, 0, 0, 0);
            textViewDescription.setTextSize(16);
            textViewDescription.setTypeface(Typeface.DEFAULT_BOLD);
            textViewDescription.setTextColor(context.getResources().getColor(R.color.grayDark));
            // MATCH_PARENT height with bottom gravity places the label at the bottom of the 40 dp
            // strip.
            textViewDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            textViewDescription.setGravity(Gravity.START | Gravity.BOTTOM);
            
            // The separator is shown only on header rows and is hidden again in the other branch.
            titleSeparator.setVisibility(View.VISIBLE);
            
            viewContent.setClickable(false);
        }
        else
        {
            // Restores what a header bind may have hidden, since the same view can alternate
            // between both kinds of row.
            textViewDetail.setVisibility(View.VISIBLE);
            textViewSeconds.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            
            //heigh title
            //Convert 50dps to pixels, based on density scale
            float scale = view.getContext().getResources().getDisplayMetrics().density;
            int dps = 50;
            
            // At a density of 1.5 this gives 50 * 1.5 + 0.5 = 75.5, truncated to 75 px.
            int pixels = (int) (dps * scale + 0.5f);

             LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewContent.getLayoutParams();
             params.height = pixels;
             viewContent.setLayoutParams(params);
            
            
            String hourMinutes;
                    
            // Only the minutes are zero-padded: 9:05 shows as 9:05 and 14:30 as 14:30, and the
            // hour is never padded.
            if(mMinutes < 10)
            {
                hourMinutes = mHour +":"+ "0" + mMinutes;
            }
            else
            {
                hourMinutes = mHour +":"+ mMinutes;
            }
            
            textViewTime.setText(hourMinutes);
            textViewTime.setClickable(true);
            
            // These final copies let the anonymous click listeners capture the label and the time.
            final String dateText = dateString;
            final String hourMinutesText = hourMinutes;
            
            // This listener and the four like it build identical extras and open
            // BillingDetailActivity, so a tap on any part of the row shows the same detail screen.
            // A change to a key has to be made in all five.
            textViewTime.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    Bundle bundle = new Bundle();
                    
                    bundle.putInt("type", type);
                    bundle.putString("description", description);
                    bundle.putString("detail", detail);
                    bundle.putDouble("minutes", minutes);
                    bundle.putLong("seconds", seconds);
                    bundle.putString("minutesString", minutesString);
                    bundle.putString("dateString", dateText);
                    bundle.putString("hourMinutes", hourMinutesText);

                    Intent intent = new Intent(context, BillingDetailActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });
            
            
            // Undoes the header styling: gravity is copied from the detail view, the typeface is
            // regular, the size is 15 and the layout is WRAP_CONTENT in both directions.
            textViewDescription.setText(description);
            textViewDescription.setGravity(textViewDetail.getGravity());
            textViewDescription.setTextColor(context.getResources().getColor(R.color.grayDark));
            textViewDescription.setTextSize(15);
            textViewDescription.setClickable(true);
            textViewDescription.setPadding(0, 0, 0, 0);
            textViewDescription.setTypeface(Typeface.DEFAULT);
            textViewDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            textViewDescription.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    Bundle bundle = new Bundle();
                    
                    bundle.putInt("type", type);
                    bundle.putString("description", description);
                    bundle.putString("detail", detail);
                    bundle.putDouble("minutes", minutes);
                    bundle.putLong("seconds", seconds);
                    bundle.putString("minutesString", minutesString);
                    bundle.putString("dateString", dateText);
                    bundle.putString("hourMinutes", hourMinutesText);

                    Intent intent = new Intent(context, BillingDetailActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });
            
            // A detail longer than 20 characters is cut to its first 20 plus an ellipsis, so a
            // 25-character detail shows 20 characters followed by "...". The full text still goes
            // to the detail screen. detail and description must be non-null, because length() and
            // equals() are called on them.
            if(detail.length() > 20)
            {
                textViewDetail.setText(detail.substring(0, 20) + "...");
            }
            else
                textViewDetail.setText(detail);
            
            textViewDetail.setClickable(true);
            textViewDetail.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    Bundle bundle = new Bundle();
                    
                    bundle.putInt("type", type);
                    bundle.putString("description", description);
                    bundle.putString("detail", detail);
                    bundle.putDouble("minutes", minutes);
                    bundle.putLong("seconds", seconds);
                    bundle.putString("minutesString", minutesString);
                    bundle.putString("dateString", dateText);
                    bundle.putString("hourMinutes", hourMinutesText);

                    Intent intent = new Intent(context, BillingDetailActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });

            textViewMinutes.setTextSize(15);
            textViewMinutes.setClickable(true);
            textViewMinutes.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    Bundle bundle = new Bundle();
                    
                    bundle.putInt("type", type);
                    bundle.putString("description", description);
                    bundle.putString("detail", detail);
                    bundle.putDouble("minutes", minutes);
                    bundle.putLong("seconds", seconds);
                    bundle.putString("minutesString", minutesString);
                    bundle.putString("dateString", dateText);
                    bundle.putString("hourMinutes", hourMinutesText);

                    Intent intent = new Intent(context, BillingDetailActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });
            
            titleSeparator.setVisibility(View.GONE);

        // This switch sits inside the else branch, so it runs only for regular rows, never for
        // headers.
        switch(type) 
        {
            case BILLING_TYPE_CALL:
                
                // An exact zero charge shows the free label in black instead of -0.00m.
                if(minutes == 0)
                {
                    textViewMinutes.setTextColor(context.getResources().getColor(R.color.black));
                    textViewMinutes.setText(context.getResources().getString(R.string.free));
                }
                else
                {
                    textViewMinutes.setTextColor(context.getResources().getColor(R.color.red));
                    // For example, 2.5 minutes shows as -2.50m in red, with the seconds, such as
                    // 150s, beside it.
                    textViewMinutes.setText("-"+ minutesString +"m");
                }
                
                textViewSeconds.setVisibility(View.VISIBLE);
                textViewSeconds.setText(seconds +"s");
                
                imageView.setImageResource(R.drawable.billing_type_call2x);
                
            break;
            
            case BILLING_TYPE_REWARD_GENERIC:
            case BILLING_TYPE_REWARD_REFERED:
            case BILLING_TYPE_REWARD_VIDEO_VIEW:
            case BILLING_TYPE_REWARD_SURVEY:
            case BILLING_TYPE_REWARD_APP_INSTALL:
                
                // Rewards, subscriptions, store buys and the default case all add minutes, shown
                // as a green plus amount with the seconds hidden. They differ only in their icon.
                textViewMinutes.setTextColor(context.getResources().getColor(R.color.green));
                textViewMinutes.setText("+"+ minutesString +"m");
                
                textViewSeconds.setVisibility(View.GONE);
                
                imageView.setImageResource(R.drawable.billing_type_reward2x);
            break;
            
            case BILLING_TYPE_SUBSCRIPTION_PLAYSTORE:
            case BILLING_TYPE_SUBSCRIPTION_APPLE:
                
                textViewMinutes.setTextColor(context.getResources().getColor(R.color.green));
                textViewMinutes.setText("+"+ minutesString +"m");
                
                textViewSeconds.setVisibility(View.GONE);
                
                imageView.setImageResource(R.drawable.billing_type_store_subscription2x);
                
            break;
            
            case BILLING_TYPE_STORE_BUY_GENERIC:
            case BILLING_TYPE_STORE_BUY_PLAYSTORE:
            case BILLING_TYPE_STORE_BUY_APPLE:
                
                textViewMinutes.setTextColor(context.getResources().getColor(R.color.green));
                textViewMinutes.setText("+"+ minutesString +"m");
                
                textViewSeconds.setVisibility(View.GONE);
                
                imageView.setImageResource(R.drawable.billing_type_store_buy2x);
            break;
            
            
            case BILLING_TYPE_BILLING_GENERIC:
            // Also catches any type code not listed above, giving it the generic icon.
            default:
                
                textViewMinutes.setTextColor(context.getResources().getColor(R.color.green));
                textViewMinutes.setText("+"+ minutesString +"m");
                
                textViewSeconds.setVisibility(View.GONE);
                
            imageView.setImageResource(R.drawable.billing_type_generic2x);
            
            }
            
            // Setting a listener makes the container clickable again after a header bind turned it
            // off.
            viewContent.setClickable(true);
            viewContent.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    Bundle bundle = new Bundle();
                    
                    bundle.putInt("type", type);
                    bundle.putString("description", description);
                    bundle.putString("detail", detail);
                    bundle.putDouble("minutes", minutes);
                    bundle.putLong("seconds", seconds);
                    bundle.putString("minutesString", minutesString);
                    bundle.putString("dateString", dateText);
                    bundle.putString("hourMinutes", hourMinutesText);

                    Intent intent = new Intent(context, BillingDetailActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });
        }
    }
    
}
