/*
 * Builds a daily care entry form whose Water, Poop and optional Sleep sections sit as collapsible
 * panels inside a CareGrid, each opened by its own checkbox. Step buttons rewrite numeric fields
 * through DailyReport.adjust, and values() gathers the fields into one JSON object. The sleep part
 * does nothing until bindSleep supplies a NannyStore and suppliers for the target and date. After
 * that, a main-thread timer redraws the total while the view is attached, and button presses store
 * a per-target, per-date minute adjustment. The ml field keeps a user-typed value when
 * selectTarget runs, until reset.
 */
package cc.welbetix.xpnanny;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class DailyReportForm extends LinearLayout {
    /**
     * counts and sizes are parallel by index: slot i holds the piece count and size choice of the
     * i-th poop row.
     */
    private final EditText bottle,ml,times;private final EditText[] counts=new EditText[3];private final Spinner[] sizes=new Spinner[3];private final CareGrid grid;
    /**
     * All sleep fields stay null until bindSleep runs, and sleepStore == null is the signal that
     * sleep is unbound. sleepSnapshot holds the inputs of the last draw, so starting empty forces
     * the first refresh to draw.
     */
    private LinearLayout sleepPanel;private TextView sleepTotal,sleepDetail;private NannyStore sleepStore;private String sleepCategory,sleepSnapshot="";private Supplier<String> sleepTarget,sleepDate;
    /**
     * The tick reschedules itself every second only while attached. Because the snapshot includes
     * the current minute, a real redraw happens at most about once a minute unless other inputs
     * change.
     */
    private final Handler sleepTimer=new Handler(Looper.getMainLooper());private final Runnable sleepTick=new Runnable(){@Override public void run(){refreshSleep();if(isAttachedToWindow())sleepTimer.postDelayed(this,1000L);}};

    /**
     * The ml watcher sets mlEdited on any text change, except when loadingMl is raised by
     * selectTarget. That lets programmatic loads pass without counting as a user edit.
     */
    DailyReportForm(Context c){super(c);setOrientation(VERTICAL);grid=new CareGrid(c);addView(grid,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));LinearLayout water=section("Water");bottle=quantity(water,"Drunk","Bottle",true,new String[]{"-1","-0.1","+0.1","+1"});ml=quantity(water,"","ml / Bottle",false,new String[]{"-50","-5","+5","+50"});ml.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){if(!loadingMl)mlEdited=true;}@Override public void afterTextChanged(Editable e){}});LinearLayout poop=section("Poop");times=quantity(poop,"Pooped","Time",false,new String[]{"-1","+1"});
        // Each of the three rows preselects labels[i], so the defaults are Longan, Lime and Lemon
        // in order. The anonymous adapter restyles both the closed view and the dropdown rows.
        String[] labels={"Longan","Lime","Lemon"};for(int i=0;i<3;i++){sizes[i]=new Spinner(c);sizes[i].setAdapter(new ArrayAdapter<String>(c,android.R.layout.simple_spinner_dropdown_item,labels){private View style(View v){TextView t=(TextView)v;t.setTextSize(14);t.setPadding(dp(2),0,dp(2),0);t.setMinHeight(dp(48));t.setTextColor(Color.rgb(150,160,174));return v;}@Override public View getView(int p,View v,ViewGroup g){return style(super.getView(p,v,g));}@Override public View getDropDownView(int p,View v,ViewGroup g){return style(super.getDropDownView(p,v,g));}});sizes[i].setSelection(i);sizes[i].setContentDescription("Poop size "+(i+1));LinearLayout row=new LinearLayout(c);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,dp(4),0,dp(4));poop.addView(row,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));row.addView(sizes[i],new LayoutParams(0,WRAP_CONTENT,1));counts[i]=field(false,"Piece count "+(i+1));LayoutParams p=new LayoutParams(dp(48),dp(48));p.setMargins(dp(3),0,dp(3),0);row.addView(counts[i],p);TextView pc=label("piece");pc.setPadding(0,0,dp(4),0);row.addView(pc);buttons(row,counts[i],false,new String[]{"-1","+1"});}}
    /**
     * The step buttons pass their signed minutes to adjustSleep, and the wide button clears the
     * adjustment. The final refreshSleep draws the total at once instead of waiting for the first
     * timer tick.
     */
    void bindSleep(NannyStore s,String cat,Supplier<String> target,Supplier<String> date){sleepStore=s;sleepCategory=cat;sleepTarget=target;sleepDate=date;sleepPanel=section("Sleep");sleepTotal=label("00H 00M");sleepTotal.setTextSize(25);sleepTotal.setGravity(Gravity.CENTER);sleepTotal.setTextColor(Color.rgb(241,244,249));sleepPanel.addView(sleepTotal,new LayoutParams(MATCH_PARENT,dp(52)));sleepDetail=label("1818 Cal Method");sleepDetail.setGravity(Gravity.CENTER);sleepPanel.addView(sleepDetail,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));LinearLayout row=new LinearLayout(getContext());sleepPanel.addView(row,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));int[] steps={-30,-5,5,30};for(int m:steps){Button b=new Button(getContext());b.setText((m>0?"+":"−")+Math.abs(m)+"M");b.setAllCaps(false);b.setTextSize(14);b.setPadding(0,0,0,0);b.setMinWidth(0);b.setMinimumWidth(0);b.setTextColor(Color.rgb(114,183,255));b.setContentDescription("Adjust sleep "+m+" minutes");LayoutParams p=new LayoutParams(0,dp(48),1);p.setMargins(dp(2),dp(6),dp(2),0);row.addView(b,p);b.setOnClickListener(v->adjustSleep(m,false));}Button reset=new Button(getContext());reset.setText("Restore automatic total");reset.setAllCaps(false);sleepPanel.addView(reset,new LayoutParams(MATCH_PARENT,dp(48)));reset.setOnClickListener(v->adjustSleep(0,true));refreshSleep();}
    /**
     * The new adjustment is clamped to no less than minus the automatic total, so the shown total
     * cannot go negative. For example, with base 20 and old 0, pressing −30M stores max(-20, -30)
     * = -20, giving a total of 0. Store errors surface as a toast with the exception message.
     */
    private void adjustSleep(int m,boolean clear){try{String t=sleepTarget.get(),d=sleepDate.get();if(t.isEmpty()){Toast.makeText(getContext(),"Please choose a destination first.",Toast.LENGTH_SHORT).show();return;}long base=sleepStore.sleepMinutes(sleepCategory,t,d),old=sleepStore.sleepAdjustment(sleepCategory,t,d);sleepStore.setSleepAdjustment(sleepCategory,t,d,clear?0:Math.max(-base,old+m));refreshSleep();}catch(Exception e){Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_LONG).show();}}
    // Only redraws when the target, date, minute, adjustment or time zone changed since the last draw.
    void refreshSleep(){if(sleepStore==null)return;try{String t=sleepTarget.get(),d=sleepDate.get();if(t.isEmpty()){sleepTotal.setText("--H --M");sleepDetail.setText("1818 Cal Method · choose a destination");return;}long adjustment=sleepStore.sleepAdjustment(sleepCategory,t,d);String snapshot=new JSONArray().put(t).put(d).put(System.currentTimeMillis()/60000L).put(adjustment).put(sleepStore.timeZone().getID()).toString();if(snapshot.equals(sleepSnapshot))return;long base=sleepStore.sleepMinutes(sleepCategory,t,d);sleepSnapshot=snapshot;long total=Math.max(0,base+adjustment);sleepTotal.setText(SleepTotals.format(total));sleepDetail.setText(d+" · 1818 Cal Method\nAutomatic: "+SleepTotals.format(base)+" · Adjustment: "+(adjustment>=0?"+":"−")+SleepTotals.format(Math.abs(adjustment)));}catch(Exception e){sleepTotal.setText("Unavailable");sleepDetail.setText(e.getMessage());}}
    /**
     * Detaching removes the pending tick, and the tick also checks attachment before reposting, so
     * no timer outlives the view.
     */
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow();sleepTimer.post(sleepTick);}@Override protected void onDetachedFromWindow(){sleepTimer.removeCallbacks(sleepTick);super.onDetachedFromWindow();}

    /**
     * The context must be a MainActivity, or the cast throws. Each panel starts GONE and only
     * becomes visible when its checkbox is checked. The grid is asked to relayout because the
     * panel's height changes.
     */
    private LinearLayout section(String name){CheckBox box=new CheckBox(getContext());box.setText(name);box.setTextSize(14);box.setMinHeight(dp(48));((MainActivity)getContext()).selectableButton(box,Color.rgb(114,183,255));LinearLayout panel=new LinearLayout(getContext());panel.setOrientation(VERTICAL);panel.setPadding(dp(8),0,dp(8),dp(12));panel.setVisibility(GONE);grid.addOption(box,panel);box.setOnCheckedChangeListener((v,checked)->{panel.setVisibility(checked?VISIBLE:GONE);grid.requestLayout();box.setContentDescription(name+(checked?" · expanded":" · collapsed"));});return panel;}
    private TextView label(String s){TextView t=new TextView(getContext());t.setText(s);t.setTextSize(14);t.setTextColor(Color.rgb(150,160,174));return t;}
    /**
     * The decimal flag is added only when dec is true, so counts accept whole numbers only.
     */
    private EditText field(boolean dec,String description){EditText e=new EditText(getContext());e.setSingleLine(true);e.setTextSize(17);e.setTextColor(Color.rgb(241,244,249));e.setGravity(Gravity.CENTER);e.setPadding(dp(2),0,dp(2),0);e.setInputType(InputType.TYPE_CLASS_NUMBER|(dec?InputType.TYPE_NUMBER_FLAG_DECIMAL:0));e.setContentDescription(description);return e;}
    /**
     * Lays out the label, the field, the unit and a stretching spacer on one row. The step buttons
     * go on a separate right-aligned row below it.
     */
    private EditText quantity(LinearLayout parent,String before,String after,boolean dec,String[] steps){LinearLayout row=new LinearLayout(getContext());row.setGravity(Gravity.CENTER_VERTICAL);parent.addView(row,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));if(!before.isEmpty())row.addView(label(before));EditText e=field(dec,before+" "+after);row.addView(e,new LayoutParams(dp(52),dp(48)));row.addView(label(after));View gap=new Space(getContext());row.addView(gap,new LayoutParams(0,1,1));LinearLayout buttons=new LinearLayout(getContext());buttons.setGravity(Gravity.RIGHT);parent.addView(buttons,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));buttons(buttons,e,dec,steps);return e;}
    /**
     * Each step label, such as "+0.1", is also the step handed to DailyReport.adjust along with
     * the current text and the decimal flag. On failure the field keeps its text and shows the
     * exception message as an error.
     */
    private void buttons(LinearLayout row,EditText e,boolean dec,String[] steps){for(String s:steps){Button b=new Button(getContext());b.setText(s);b.setTextSize(16);b.setPadding(0,0,0,0);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);b.setTextColor(Color.rgb(114,183,255));b.setContentDescription(e.getContentDescription()+" "+s);GradientDrawable d=new GradientDrawable();d.setColor(Color.rgb(24,29,37));d.setStroke(dp(1),Color.rgb(150,160,174));d.setCornerRadius(dp(7));b.setBackground(d);LayoutParams p=new LayoutParams(dp(40),dp(40));p.setMargins(dp(2),dp(6),dp(2),dp(6));row.addView(b,p);b.setOnClickListener(v->{try{e.setText(DailyReport.adjust(e.getText().toString(),s,dec));}catch(Exception ex){e.setError(ex.getMessage());}});}}
    /**
     * loadingMl is true only during selectTarget's setText, and mlEdited records whether the user
     * has changed ml since the last reset.
     */
    private boolean loadingMl,mlEdited;
    /**
     * ml.setText here fires the watcher and sets mlEdited, so mlEdited must be cleared after it,
     * not before.
     */
    void reset(String defaultMl){bottle.setText("");ml.setText(defaultMl);mlEdited=false;times.setText("");for(int i=0;i<3;i++){counts[i].setText("");sizes[i].setSelection(i);}}
    /**
     * The try/finally lowers loadingMl even if setText throws, so later user edits are still
     * detected.
     */
    void selectTarget(String nextMl){if(mlEdited)return;loadingMl=true;try{ml.setText(nextMl);}finally{loadingMl=false;}}
    /**
     * Field texts are stored unparsed, and poop is an array of three objects in row order. Sleep
     * keys are added only when sleep is bound and its section is expanded. For example, base 300
     * with adjustment -20 gives sleep_minutes 280. Store exceptions propagate to the caller.
     */
    JSONObject values()throws Exception{JSONObject o=new JSONObject().put("bottle",bottle.getText().toString()).put("ml",ml.getText().toString()).put("times",times.getText().toString());JSONArray p=new JSONArray();for(int i=0;i<3;i++)p.put(new JSONObject().put("size",sizes[i].getSelectedItem().toString()).put("count",counts[i].getText().toString()));if(sleepPanel!=null&&sleepPanel.getVisibility()==VISIBLE){String t=sleepTarget.get(),d=sleepDate.get();long base=sleepStore.sleepMinutes(sleepCategory,t,d),adjustment=sleepStore.sleepAdjustment(sleepCategory,t,d);o.put("sleep_minutes",Math.max(0,base+adjustment)).put("sleep_auto_minutes",base).put("sleep_adjustment_minutes",adjustment).put("sleep_method","1818 Cal Method");}return o.put("poop",p);}
    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, 48 dp becomes
     * round(132.0) = 132 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
