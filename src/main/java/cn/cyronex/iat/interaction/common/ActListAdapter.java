/*
 * Fills a list with rows for Act entries, using three row layouts. getItemViewType chooses the
 * layout from each act's status and content fields, and holders stored as view tags let recycled
 * rows be rebound. On each bind, getView numbers the row and asks checkSate whether the content
 * may be shown; checkSate can also write visibility flags through the database manager. getView
 * then sets titles, icons and badges. When a content file under lessonPath is missing, a download
 * starts and content.isDown marks it as in flight. The download callbacks clear that mark and, on
 * success, call notifyDataSetChanged on the UI thread so the row is drawn again from the local
 * file.
 */
package cn.cyronex.iat.interaction.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Content;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Period;
import cn.cyronex.iat.interaction.bean.Persent;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class ActListAdapter extends BaseAdapter
{
    /**
     * The list is kept as given, not copied, so the caller's changes appear after
     * notifyDataSetChanged. Positions also set the displayed numbers of most rows.
     */
    private List<Act> acts;
    private Activity context;
    /**
     * Folder that holds downloaded content files. isInLessonDir only allows files that resolve
     * inside it.
     */
    private String lessonPath;
    private IatApplication iApp;
    /**
     * The three type values must stay within 0 to getViewTypeCount() - 1, because recycling of
     * convertView relies on that range.
     */
    private final static int TYPE1=0;
    private final static int TYPE2=1;
    private final static int TYPE3=2;
    /**
     * Parses a lesson date joined by one space to an HH:mm period time, giving epoch milliseconds
     * for checkSate.
     */
    private SimpleDateFormat ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Reference time that checkSate compares against start, end and secret times. A value of 0 and
     * a negative value follow different branches there.
     */
    private long millis;
    /**
     * Indexed by period number minus one, so period numbers start at 1.
     */
    private List<Period> periods;
    private Lesson lesson = null;
    /**
     * Null means there is no following lesson. checkSate then measures the end time from the
     * current lesson instead.
     */
    private Lesson nextLesson = null;


    public ActListAdapter(Activity context, List<Act> acts,String lessonPath,IatApplication iApp,long millis,List<Period> tmpPeriods,Lesson lesson,Lesson nextLession)
    {
        this.context = context;
        this.acts = acts;
        this.lessonPath = lessonPath;
        this.iApp = iApp;
        this.millis = millis;
        this.periods = tmpPeriods;
        this.lesson = lesson;
        this.nextLesson = nextLession;
    }

    @Override
    public int getCount()
    {
        return acts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return acts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids change whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of layouts that getView inflates: act_item1, act_item2 and
        // act_item3.
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        // && binds tighter than ||, so the test reads as: status "AS_DISABLED", or (data type "1"
        // and non-empty data and content type not "4"). For example, a disabled act always gets
        // TYPE3, whatever its content is.
        Content content = acts.get(position).getContent();
        if(acts.get(position).getStatus() != null && acts.get(position).getStatus().equals("AS_DISABLED") ||
                content.getData().getType().equals("1") && Utils.isNoEmpty(content.getData().getData()) && !content.getType().equals("4"))//已删除
        {
            return TYPE3;
        }
        else if((content.getData().getData().endsWith(".jpg") || content.getData().getData().endsWith(".jpeg") ||
                content.getData().getData().endsWith(".png")) && content.getData().getType().equals("2") && !content.getType().equals("4"))
        {
            return TYPE2;
        }
        else
        {
            // Covers exams and everything not matched above, such as document files sent out as
            // material.
            return TYPE1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Act act = acts.get(position);
        Content content = act.getContent();
        // Runs on every bind, and it may store updated visibility flags as it does so.
        boolean status = checkSate(act, millis);
        int num = 0;
        // Acts of type "2" keep their own sequence number. Others count down from the list size.
        // For example, with 10 acts, position 2 shows 8.
        if(act.getActType().equals("2")){
            num = act.getSeqNum();
        }
        else{
            num = acts.size() - position;
        }
        // The type is worked out before the null check, because the same value decides both which
        // layout to inflate and how a recycled row is cast below.
        int type = getItemViewType(position);
        if (convertView == null)
        {
            switch(type)
            {
                case TYPE1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.act_item1, null, false);
                    ViewHolder1 vh1 = new ViewHolder1(convertView);
                    // Storing the holder as the tag lets a reused convertView skip the view
                    // lookups.
                    convertView.setTag(vh1);
                    break;
                case TYPE2:
                    convertView = LayoutInflater.from(context).inflate(R.layout.act_item2, null, false);
                    ViewHolder2 vh = new ViewHolder2(convertView);
                    convertView.setTag(vh);
                    break;
                case TYPE3:
                    convertView = LayoutInflater.from(context).inflate(R.layout.act_item3, null, false);
                    ViewHolder3 vh3 = new ViewHolder3(convertView);
                    convertView.setTag(vh3);
                    break;
            }
        }

        // Binding runs for new and reused rows alike. Every visibility set below must be written
        // in both directions, or a recycled row keeps the last state it showed.
        switch (type)
        {
            case TYPE1:
                ViewHolder1 holdler1 = (ViewHolder1) convertView.getTag();
                if(content != null && content.getType().equals("4")){
                    // 试卷
                    List<Content> contents = content.getContents(iApp.getEachDBManager());
                    // Sums the sub-items' full and earned scores. For example, sub-items of 5 and
                    // 10 points give "(共15分)". A total of 0 leaves the suffix off.
                    int scores = 0;
                    int gotScore = 0;
                    for(int i=0;i<contents.size();i++)
                    {
                        scores += contents.get(i).getScore();
                        gotScore += contents.get(i).getGotScore();
                    }
                    holdler1.numtitle.setText(num+(status?". 【试卷】":". 【试卷】(不可作答)")+(scores > 0 ? "  (共" +scores+"分)" : ""));
                    holdler1.dataimg.setImageResource(R.drawable.exam_icon);
                    // getContents is called again here just to count the questions.
                    holdler1.dataType.setText("共"+content.getContents(iApp.getEachDBManager()).size()+"题        得分:"+gotScore+"分");
                }
                else if (content != null && content.getType().equals("1"))//下发资料
                {
                    // 判断有无这个下发文件，没有则网络下载
                    File clazzFile = new File(lessonPath+"/"+content.getData().getData());
                    // With a live connection (Persent.current set), the file is fetched from the
                    // host. isDown is set first, so later rebinds do not start a second download
                    // while this one runs. isInLessonDir rejects data such as "../x.pdf" that
                    // would land outside lessonPath.
                    if(!clazzFile.exists() && !content.isDown() && (!(Persent.current == null)) && isInLessonDir(clazzFile))
                    {
                        content.setDown(true);
                        downClazzFile(clazzFile,content.getData().getData(),content,iApp,new ProgressCallBack(){
                            @Override
                            public void onProgress(int progress)
                            {

                            }
                        });
                    }
                    // 判断有无文件，若没有文件先下载文件
                    else if(!clazzFile.exists() && !content.isDown() && isInLessonDir(clazzFile))
                    {
                        content.setDown(true);
                        final ViewHolder1 finalHolder = holdler1;
                        downFile(clazzFile,content.getData().getData().split("\\.")[0],content,new ProgressCallBack(){
                            @Override
                            public void onProgress(int progress)
                            {
                                finalHolder.progressBar.setProgress(progress);
                            }
                        });
                    }
                    // The bar stays visible exactly as long as the download mark is set.
                    if (content.isDown()) {
                        holdler1.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        holdler1.progressBar.setVisibility(View.GONE);
                    }
                    holdler1.numtitle.setText(num+(status?". 【下发资料】":". 【下发资料】(不可查看)"));
                    // The icon and label come from the file extension. Other extensions change
                    // neither view here.
                    if(content.getData().getData().endsWith(".doc") || content.getData().getData().endsWith(".docx"))
                   {
                       holdler1.dataimg.setImageResource(R.drawable.word_icon);
                       holdler1.dataType.setText("word文档");
                   }
                   else if(content.getData().getData().endsWith(".xls") || content.getData().getData().endsWith(".xlsx"))
                   {
                       holdler1.dataimg.setImageResource(R.drawable.excel_icon);
                       holdler1.dataType.setText("excel文档");
                   }
                   else if(content.getData().getData().endsWith(".ppt") || content.getData().getData().endsWith(".pptx"))
                   {
                       holdler1.dataimg.setImageResource(R.drawable.ppt_icon);
                       holdler1.dataType.setText("ppt文档");
                   }
                   else if(content.getData().getData().endsWith(".pdf"))
                   {
                       holdler1.dataimg.setImageResource(R.drawable.pdf_icon);
                       holdler1.dataType.setText("pdf文档");
                   }
                }
                // An unread act (readed 0) shows the red dot.
                if(act.getReaded() == 0)
                {
                    holdler1.redPoint1.setVisibility(View.VISIBLE);
                }else{
                    holdler1.redPoint1.setVisibility(View.GONE);
                }
                holdler1.favoriteimg.setVisibility(act.getIsFavorite()==1?View.VISIBLE:View.GONE);
                break;
            case TYPE2:
                ViewHolder2 holdler2 = (ViewHolder2) convertView.getTag();
                // Material rows of this layout set only the title here. The image is handled
                // below.
                if (content != null && content.getType().equals("1"))//下发资料
                {
                    holdler2.numtitle2.setText(num+(status?". 【下发资料】":". 【下发资料】(不可查看)"));
                }
                else if(content.getType().equals("2")) //问卷
                {
                    if(content.isDown()){
                        holdler2.progressBar.setVisibility(View.VISIBLE);
                    }else{
                        holdler2.progressBar.setVisibility(View.GONE);
                    }
                    // A score of 0 marks a survey. Scored items are split into multiple choice
                    // (allowMult "1") and single choice.
                    if (content.getScore() == 0) // 问卷调查
                    {
                        if(act.getGroupMode() == 1){
                            holdler2.numtitle2.setText(num+(status?". 【问卷调查】 (分组讨论)":". 【问卷调查】" + "(不可查看)"));
                        }
                        else{
                            holdler2.numtitle2.setText(num+(status?". 【问卷调查】":". 【问卷调查】" + "(不可查看)"));
                        }
                    }
                    else{
                        if(content.getAllowMult().equals("1")) // 多选题
                        {
                            if(act.getGroupMode() == 1){
                                holdler2.numtitle2.setText(num+(status?". 【多选题】 (分组讨论)":". 【多选题】" + "(不可作答)")+ "  ("+content.getScore()+"分)");
                            }
                            else{
                                holdler2.numtitle2.setText(num+(status?". 【多选题】":". 【多选题】" + "(不可作答)")+ "  ("+content.getScore()+"分)");
                            }
                        }
                        else // 单选题
                        {
                            if(act.getGroupMode() == 1){
                                holdler2.numtitle2.setText(num+(status?". 【单选题】 (分组讨论)":". 【单选题】" + "(不可作答)")+ "  ("+content.getScore()+"分)");
                            }
                            else{
                                holdler2.numtitle2.setText(num+(status?". 【单选题】":". 【单选题】" + "(不可作答)")+ "  ("+content.getScore()+"分)");
                            }
                        }
                    }
                }
                else if(content.getType().equals("3")) // 主观题
                {
                    if(act.getGroupMode() == 1){
                        holdler2.numtitle2.setText(num+(status?". 【主观题】 (分组讨论)":". 【主观题】" + "(不可作答)")+ (content.getScore() > 0 ? "  ("+content.getScore()+"分)" : ""));
                    }
                    else{
                        holdler2.numtitle2.setText(num + (status ? ". 【主观题】" : ". 【主观题】" + "(不可作答)") +
                                (content.getScore() > 0 ? ("  (" + content.getScore() + "分)") : ""));
                    }
                }
                // The image is loaded only when checkSate allows the content. Otherwise the lock
                // picture is shown below.
                if(status)
                {
                    // 该条目的本地文件
                    File contentFile = new File(lessonPath + "/" + content.getData().getData());

                    // Acts of type "2" stream the image from the live host when a connection
                    // exists. Other types always use the local-file path in the else branch below.
                    if(act.getActType().equals("2")) {
                        if(Persent.current != null)
                        {
                            // The tag stores the actId whose image this view already shows. A
                            // rebind of the same act skips the reload, and the other branches
                            // clear the tag so the next live bind loads again.
                            String oldP = (String) holdler2.content2img.getTag(R.id.content2img);
                            if(oldP != null && oldP.equals(act.getActId())){

                            }else{
                                if (contentFile.exists()) {
                                    // The local copy is used only when its length is non-zero and
                                    // equals the recorded length. An existing file of another size
                                    // starts no load on this bind.
                                    if(contentFile.length()>0 && contentFile.length() == act.getContent().getLen()){
                                        Utils.setImgHight(holdler2.content2img,iApp,contentFile.getAbsolutePath());
                                        holdler2.content2img.setTag(R.id.content2img,act.getActId());
                                        DrawableRequestBuilder builder = Glide.with(context).load(contentFile).error(R.drawable.pic_loading);
                                        builder.placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(holdler2.content2img);
                                    }
                                }
                                else{
                                    // The address is host, port and the file's name.
                                    String url = String.format("http://" + Persent.current.getHost() + ":" + Persent.current.getPort() + "/%s", contentFile.getName());
                                    // Sizes the view before the request starts, so the row already
                                    // has its height while the image loads.
                                    Utils.setImgHight(holdler2.content2img,iApp,contentFile.getAbsolutePath());
                                    holdler2.content2img.setTag(R.id.content2img,act.getActId());
                                    DrawableRequestBuilder builder2 = Glide.with(context).load(url).listener(new RequestListener<String, GlideDrawable>()
                                    {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
                                        {
                                            // Returning false lets Glide show the error drawable
                                            // as usual.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                                        {
                                            // downloadOnly(...).get() blocks, so it runs on its
                                            // own thread. It records the cached file's length and
                                            // copies the file into lessonPath. The next bind then
                                            // matches the length test above and loads locally.
                                            new Thread(new Runnable(){
                                                @Override
                                                public void run()
                                                {
                                                    try
                                                    {
                                                        File cacheFile = Glide.with((Activity) context).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                                                        if(cacheFile != null && cacheFile.exists() && isInLessonDir(contentFile)){
                                                            act.getContent().setLen(iApp.getEachDBManager(),cacheFile.length());
                                                            // 复制这个文件
                                                            Utils.copyFile(cacheFile.getAbsolutePath(),contentFile.getAbsolutePath());
                                                        }
                                                    } catch(Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                            // false leaves it to Glide to put the drawable into
                                            // the view.
                                            return false;
                                        }
                                    }).error(R.drawable.pic_loading);
                                    builder2.placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(holdler2.content2img);
                                }
                            }
                        }
                        else{
                            // No live connection: clear the tag so a later live bind reloads, then
                            // follow the same local-file flow as the other act types.
                            holdler2.content2img.setTag(R.id.content2img, null);
                            // While the file is missing or a download is running, show the
                            // placeholder and the progress bar. Only the first bind with isDown
                            // unset starts downImg.
                            if (!contentFile.exists() || content.isDown()) {
                                holdler2.progressBar.setVisibility(View.VISIBLE);
                                Utils.makeDir(lessonPath);
                                holdler2.content2img.setImageResource(R.drawable.pic_loading);
                                if(!content.isDown() && isInLessonDir(contentFile)){
                                    content.setDown(true);
                                    // The name up to the first dot is the id handed to the
                                    // download. For example, "pic.png" gives "pic".
                                    String fname = content.getData().getData().split("\\.")[0];
                                    ProgressCallBack pcd = new ProgressCallBack(){
                                        @Override
                                        public void onProgress(int progress)
                                        {
                                            holdler2.progressBar.setProgress(progress);
                                        }
                                    };
                                    // On success, downImg clears isDown and refreshes the list.
                                    // The rebind then finds the file and takes the branch below.
                                    downImg(contentFile,fname,content,pcd);
                                }
                            } else {
                                holdler2.progressBar.setVisibility(View.GONE);
                                Utils.setImgHight(holdler2.content2img,iApp,contentFile.getAbsolutePath());
                                DrawableRequestBuilder<File> builder2 = Glide.with(context).load(contentFile).error(R.drawable.pic_loading);
                                builder2.placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(holdler2.content2img);
                            }
                        }
                    }
                    else{
                        // Same flow as the offline branch for act type "2": placeholder and
                        // download when the file is missing, otherwise load from disk.
                        holdler2.content2img.setTag(R.id.content2img, null);
                        if (!contentFile.exists() || content.isDown()) {
                            holdler2.progressBar.setVisibility(View.VISIBLE);
                            Utils.makeDir(lessonPath);
                            holdler2.content2img.setImageResource(R.drawable.pic_loading);
                            if(!content.isDown() && isInLessonDir(contentFile)){
                                content.setDown(true);
                                String fname = content.getData().getData().split("\\.")[0];
                                ProgressCallBack pcd = new ProgressCallBack(){
                                    @Override
                                    public void onProgress(int progress)
                                    {
                                        holdler2.progressBar.setProgress(progress);
                                    }
                                };
                                downImg(contentFile,fname,content,pcd);
                            }
                        } else {
                            holdler2.progressBar.setVisibility(View.GONE);
                            Utils.setImgHight(holdler2.content2img,iApp,contentFile.getAbsolutePath());
                            DrawableRequestBuilder<File> builder2 = Glide.with(context).load(contentFile).error(R.drawable.pic_loading);
                            builder2.placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(holdler2.content2img);
                        }
                    }
                }
                else
                {
                    // Content not yet allowed: clear the tag and show the lock picture, replacing
                    // any image a recycled row held.
                    holdler2.content2img.setTag(R.id.content2img, null);
                    holdler2.content2img.setImageResource(R.drawable.lock_pic);
                }
                // Favourite marks appear only on inactive acts.
                holdler2.favorite2img.setVisibility(act.getIsActive() == 0 && act.getIsFavorite()==1? View.VISIBLE : View.GONE);
                if(act.getReaded() == 0)
                {
                    holdler2.redPoint2.setVisibility(View.VISIBLE);
                }else{
                    holdler2.redPoint2.setVisibility(View.GONE);
                }
                // The write icon needs an active act and iApp.isBgLesson() to be true.
                holdler2.write2.setVisibility(act.getIsActive() == 1 && iApp.isBgLesson()?View.VISIBLE : View.GONE);
                break;
            case TYPE3:
                ViewHolder3 holdler3 = (ViewHolder3) convertView.getTag();
                // Deleted acts return early. The status-based text below would otherwise overwrite
                // the deleted notice.
                if(act.getStatus() != null && act.getStatus().equals("AS_DISABLED"))//已删除
                {
                    holdler3.numtitle3.setText(num + ".已删除");
                    holdler3.favorite3img.setVisibility(View.GONE);
                    holdler3.redPoint3.setVisibility(View.GONE);
                    holdler3.write3.setVisibility(View.GONE);
                    holdler3.str3.setText("该互动已删除");
                    return convertView;
                }
                else if(content != null && content.getType().equals("1"))//下发资料
                {
                    holdler3.numtitle3.setText(num+(status?". 【下发资料】":". 【下发资料】(不可查看)"));
                }
                else if (content != null && content.getType().equals("2")) // 单选、多选、问卷
                {
                    if (content.getScore() == 0) // 问卷调查
                    {
                        if(act.getGroupMode() == 1){
                            holdler3.numtitle3.setText(num+(status?". 【问卷调查】 (分组讨论)":". 【问卷调查】" + "(不可查看)"));
                        }
                        else{
                            holdler3.numtitle3.setText(num+(status?". 【问卷调查】":". 【问卷调查】" + "(不可查看)"));
                        }
                    }
                    else{
                        if(content.getAllowMult().equals("1")) // 多选题
                        {
                            if(act.getGroupMode() == 1){
                                holdler3.numtitle3.setText(num+(status?". 【多选题】 (分组讨论)":". 【多选题】" + "(不可作答)")+ "  ("+content.getScore()+"分)");
                            }
                            else{
                                holdler3.numtitle3.setText(num+(status?". 【多选题】":". 【多选题】" + "(不可作答)")+ "  ("+content.getScore()+"分)");
                            }
                        }
                        else // 单选题
                        {
                            if(act.getGroupMode() == 1){
                                holdler3.numtitle3.setText(num+(status?". 【单选题】 (分组讨论)":". 【单选题】" + "(不可作答)")+ "  ("+content.getScore()+"分)");
                            }
                            else{
                                holdler3.numtitle3.setText(num+(status?". 【单选题】":". 【单选题】" + "(不可作答)")+ "  ("+content.getScore()+"分)");
                            }
                        }
                    }
                }
                else if(content != null && content.getType().equals("3")) // 主观题
                {
                    if(act.getGroupMode() == 1){
                        holdler3.numtitle3.setText(num+(status?". 【主观题】 (分组讨论)":". 【主观题】" + "(不可作答)")+ (content.getScore() > 0 ? "  ("+content.getScore()+"分)" : ""));
                    }
                    else{
                        holdler3.numtitle3.setText(num+(status?". 【主观题】":". 【主观题】" + "(不可作答)")+ (content.getScore() > 0 ? "  ("+content.getScore()+"分)" : ""));
                    }
                }
                // The text is shown only once checkSate allows it. Otherwise str3 shows a
                // not-yet-open notice.
                if(status)
                {
                    // An empty text explicitly sets "", so a recycled row never keeps the previous
                    // item's text.
                    if (content.getData().getData().length() > 0) {
                        holdler3.str3.setText(content.getData().getData());
                    }else{
                        holdler3.str3.setText("");
                    }
                }
                else
                {
                    holdler3.str3.setText("作答时间未到，不能回答!");
                }
                // The favourite and write icons follow the same rules as in TYPE2.
                holdler3.favorite3img.setVisibility(act.getIsActive() == 0 && act.getIsFavorite()==1 ? View.VISIBLE : View.GONE);

                if(act.getReaded() == 0)
                {
                    holdler3.redPoint3.setVisibility(View.VISIBLE);
                }else{
                    holdler3.redPoint3.setVisibility(View.GONE);
                }
                holdler3.write3.setVisibility(act.getIsActive() == 1 && iApp.isBgLesson()?View.VISIBLE : View.GONE);
                break;
        }
        return convertView;
    }


    // 下载课堂文件，失败时改用downFile()
    private void downClazzFile(final File file, final String fileId, final Content content,IatApplication app,ProgressCallBack cb)
    {
        // Only called when Persent.current is set. getView checks that before calling.
        String url = "http://" + Persent.current.getHost() + ":" + Persent.current.getPort() + "/" + fileId;
        // On success the download mark is cleared. This listener does not refresh the list itself.
        MyHttpUtils.getInstance().downClazzFile(url, file, content,app,cb,new MyHttpUtils.OnListener(){
            @Override
            public void onSuccess(String result)
            {
                content.setDown(false);
            }

            @Override
            public void onFailed()
            {
                // Falls back to downFile with the name up to the first dot, and isDown stays set
                // during the fallback. For a name made only of dots, such as "..", split returns
                // an empty array, and the mark is cleared instead.
                if(fileId.split("\\.").length>0){
                    downFile(file, fileId.split("\\.")[0], content,cb);
                }else{
                    content.setDown(false);
                }
            }
        });
    }


    // 资料文件下载
    private void downFile(final File file, String fileId, final Content content,ProgressCallBack cb)
    {
        // Fetches by file id through MyHttpUtils, which also gets the content and the application.
        MyHttpUtils.getInstance().downFile(fileId, file, content,iApp, cb,new MyHttpUtils.OnListener(){
            @Override
            public void onFailed()
            {
                // Clearing the mark lets a later bind retry, since the file is still missing.
                content.setDown(false);
            }

            @Override
            public void onSuccess(String result)
            {
                content.setDown(false);
                // List notifications belong on the UI thread, so the refresh is posted there.
                context.runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        ActListAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        });
    }


    // 下载图片
    private void downImg(final File file, String fname,final Content content,ProgressCallBack pcd){
        // Unlike downFile, this call passes null instead of the content object.
        MyHttpUtils.getInstance().downFile(fname, file,null,iApp,pcd, new MyHttpUtils.OnListener(){
            @Override
            public void onFailed()
            {
                content.setDown(false);
                // Deleting the partial file lets the next bind see a missing file and try again.
                file.delete();
            }

            @Override
            public void onSuccess(String result)
            {
                content.setDown(false);
                context.runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        ActListAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the file's canonical path lies under lessonPath.
     */
    private boolean isInLessonDir(File file)
    {
        try{
            String base = new File(lessonPath + "/").getCanonicalPath();
            String path = file.getCanonicalPath();
            // The base always gets a trailing separator, so with base "/a/lesson" a file
            // "/a/lesson2/x" is not accepted.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }catch(IOException e)
        {
            // A path that cannot be resolved counts as outside, so no download starts.
            return false;
        }
    }

    /**
     * Returns whether the act's content may be shown. As a side effect, it stores content and
     * correct-answer visibility through the database manager. The rules differ for act types "2",
     * "3" and "1". Any other type, or an exception, falls through to the stored flag at the end.
     */
    private boolean checkSate(Act act, long millis)
    {
        // Type "2" content is always made visible. The correct answer is shown once millis reaches
        // the secret time, or, when there is no secret time, once the act is inactive.
        if(act.getActType().equals("2"))
        {
            try{
                if(act.getVisibleContent() != 1){
                    act.setContentVisible(iApp.getEachDBManager());
                }
                long seTime = act.getSecretTime();

                if(millis > 0){
                    if(seTime > 0){
                        if(millis >= seTime){
                            act.setCorrectVisible(iApp.getEachDBManager());
                        }
                    }else{
                        if(act.getIsActive() == 0){
                            act.setCorrectVisible(iApp.getEachDBManager());
                        }
                    }
                }else if(millis == 0){
                    if(seTime <= 0){
                        if(act.getIsActive() == 0){
                            act.setCorrectVisible(iApp.getEachDBManager());
                        }
                    }
                }
                if(act.getVisibleContent() == 1){
                    return true;
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(act.getActType().equals("3"))
        {
            try{
                long seTime = act.getSecretTime();
                long enTime = 0;

                // Without an explicit end time, the end is derived from the lesson timetable.
                if(act.getEndTime() > 0){
                    enTime = act.getEndTime();
                }else{
                    if(nextLesson == null)
                    {
                        if(Course.current.getSecretLast() > 0)
                        {
                            // The end of the current lesson's last period, plus secretLast
                            // minutes. For example, 10 minutes adds 600000 ms.
                            enTime = ymdhm.parse(Lesson.current.getDate() + " " + periods.get(Lesson.current.getEndNum() - 1).getEndTime()).getTime() + Course.current.getSecretLast() * 60 * 1000;
                        }
                        else
                        {
                            // With no secretLast, the end is one day (86400000 ms) after the last
                            // period ends.
                            enTime = ymdhm.parse(Lesson.current.getDate() + " " + periods.get(Lesson.current.getEndNum() - 1).getEndTime()).getTime() + 1*24*60*60*1000;
                        }
                    }
                    else
                    {
                        // With a next lesson, the end is that lesson's first-period start minus
                        // secretBefore minutes.
                        enTime = (ymdhm.parse(nextLesson.getDate() + " " + periods.get(nextLesson.getStaNum() - 1).getStartTime()).getTime()) - Course.current.getSecretBefore() * 60 * 1000;
                    }
                }

                long stTime = 0;
                if(act.getStartTime() > 0){
                    stTime = act.getStartTime();
                }else{
                    // With no start time, the content opens at the end of this lesson's last
                    // period.
                    stTime = ymdhm.parse(lesson.getDate() + " " + periods.get(lesson.getEndNum() - 1).getEndTime()).getTime();
                }

                // Only a positive millis changes anything for type "3". With 0 or less, the result
                // comes from the stored flag.
                if(millis > 0){
                    if(seTime > 0){
                        if(millis >= seTime){
                            act.setCorrectVisible(iApp.getEachDBManager());
                        }
                    }
                    else{
                        // With no secret time, the answer is shown after the derived end time has
                        // passed.
                        if(enTime > 0 && millis > enTime){
                            act.setCorrectVisible(iApp.getEachDBManager());
                        }
                    }
                    if(stTime>0 && millis > stTime){
                        act.setContentVisible(iApp.getEachDBManager());
                    }
                }
                if(act.getVisibleContent() == 1){
                    return true;
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(act.getActType().equals("1"))
        {
            try{
                long seTime = act.getSecretTime();
                long stTime = act.getStartTime();
                long enTime = 0;
                if(act.getEndTime() > 0){
                    enTime = act.getEndTime();
                }else{
                    // With no explicit end, type "1" ends secretBefore minutes before this
                    // lesson's first period starts.
                    enTime = (ymdhm.parse(lesson.getDate() + " " + periods.get(lesson.getStaNum() - 1).getStartTime()).getTime()) - Course.current.getSecretBefore() * 60 * 1000;
                }

                if(millis > 0){
                    if(seTime > 0){
                        if(millis >= seTime){
                            act.setCorrectVisible(iApp.getEachDBManager());
                        }
                    }
                    else{
                        if(enTime > 0 && millis > enTime){
                            act.setCorrectVisible(iApp.getEachDBManager());
                        }
                    }
                    // A missing start time makes the content visible at once. Otherwise millis
                    // must be past the start time.
                    if(stTime>0){
                        if(millis > stTime){
                            act.setContentVisible(iApp.getEachDBManager());
                        }
                    }else{act.setContentVisible(iApp.getEachDBManager());}
                }
                else if(millis == 0){
                    if(stTime <= 0){
                        act.setContentVisible(iApp.getEachDBManager());
                    }
                }
                if(act.getVisibleContent() == 1){
                    return true;
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // Final answer from the stored flag. It covers unknown act types and the exception paths.
        if(act.getVisibleContent() == 1){
            return true;
        }
        return false;
    }

    /**
     * Views of the act_item1 row, which shows exams and material with an icon, a label and a
     * progress bar.
     */
    static class ViewHolder1 {
        @InjectView(R.id.numtitle)
        TextView numtitle;
        @InjectView(R.id.dataType)
        TextView dataType;
        @InjectView(R.id.dataimg)
        ImageView dataimg;
        @InjectView(R.id.favoriteimg)
        ImageView favoriteimg;
        @InjectView(R.id.item1_layout)
        LinearLayout item1Layout;
        @InjectView(R.id.red_point1)
        View redPoint1;
        @InjectView(R.id.progressBar)
        ProgressBar progressBar;
        @InjectView(R.id.act_item1)
        RelativeLayout actItem1;

        /**
         * ButterKnife.inject fills every annotated field from view and fails if any id is missing.
         */
        ViewHolder1(View view)
        {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Views of the act_item2 image row. content2img also stores the actId of the image it shows,
     * under its own id key.
     */
    static class ViewHolder2 {
        @InjectView(R.id.numtitle2)
        TextView numtitle2;
        @InjectView(R.id.write2)
        ImageView write2;
        @InjectView(R.id.content2img)
        ImageView content2img;
        @InjectView(R.id.favorite2img)
        ImageView favorite2img;
        @InjectView(R.id.progressBar)
        ProgressBar progressBar;
        @InjectView(R.id.item2_layout)
        LinearLayout item2Layout;
        @InjectView(R.id.red_point2)
        View redPoint2;
        @InjectView(R.id.act_item2)
        RelativeLayout actItem2;

        ViewHolder2(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Views of the act_item3 text row, used for deleted acts and text content.
     */
    static class ViewHolder3 {
        @InjectView(R.id.numtitle3)
        TextView numtitle3;
        @InjectView(R.id.write3)
        ImageView write3;
        @InjectView(R.id.str3)
        TextView str3;
        @InjectView(R.id.favorite3img)
        ImageView favorite3img;
        @InjectView(R.id.red_point3)
        View redPoint3;


        /**
         * Fills the five annotated fields from view through ButterKnife.inject.
         */
        ViewHolder3(View view)
        {
            ButterKnife.inject(this, view);
        }
    }
}
