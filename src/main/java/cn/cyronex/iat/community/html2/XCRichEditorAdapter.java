/*
 * Shows a list of EditItem blocks in a RecyclerView, inflating an editable text row or an image
 * row for each item. Text edits are written straight back into the list passed to setData, so the
 * caller's list holds what is typed, while image rows load their content with Glide. Deletes,
 * image taps and focus on a text row are forwarded to the ComponentAdapterListener set by the
 * owner.
 */
package cn.cyronex.iat.community.html2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class XCRichEditorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * This is the same list object handed to setData, not a copy, so text edits and the owner's
     * changes are shared.
     */
    private List<EditItem> mData;

    private int mImageWidth;

    private final LayoutInflater mLayoutInflater;

    private ComponentAdapterListener mListener;

    private Context mContext;

    private IatApplication iApp;

    public XCRichEditorAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mImageWidth = 1000;
        iApp = (IatApplication) mContext.getApplicationContext();
    }

    public List<EditItem> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when setData has not been called yet or the list is empty, so the RecyclerView
        // shows nothing instead of failing.
        return mData != null && mData.size() > 0 ? mData.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 1 maps to the image row. Every other type, including 0 and unknown codes, is
        // shown as text, and ITEM_TYPE_VIDEO is never returned here.
        return (mData.get(position).getType() == 1 ? ITEM_TYPE.ITEM_TYPE_IMAGE : ITEM_TYPE.ITEM_TYPE_TEXT).ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) viewHolder;
            imageViewHolder.bindData(mData.get(i).getContent());
        } else if (viewHolder instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder) viewHolder;
            textViewHolder.bindData(mData.get(i).getContent());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is the ITEM_TYPE ordinal from getItemViewType, so anything other than the
        // image ordinal gets a text row.
        if (i == ITEM_TYPE.ITEM_TYPE_IMAGE.ordinal()) {
            View imageComponentView = mLayoutInflater.inflate(R.layout.item_image_component, viewGroup, false);
            return new ImageViewHolder(imageComponentView);
        } else {
            View textComponentView = mLayoutInflater.inflate(R.layout.item_text_component, viewGroup, false);
            return new TextViewHolder(textComponentView);
        }
    }

    public void setComponentAdapterListener(ComponentAdapterListener listener) {
        mListener = listener;
    }

    public enum ITEM_TYPE {
        // 文本
        ITEM_TYPE_TEXT,
        // 图片
        ITEM_TYPE_IMAGE,
        // 视频
        ITEM_TYPE_VIDEO,
    }

    public interface ComponentAdapterListener {
        void delete(int position);

        void change(int position, EditText editText);

        void imgClick(int position, ImageView imageView);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView deleteButton;
        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.id_item_image_component);
            deleteButton = itemView.findViewById(R.id.delete_btn);

            // 删除图片
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // getAdapterPosition is read at click time, so the listener gets the row's
                        // current index even after items were added or removed.
                        mListener.delete(getAdapterPosition());
                    }
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener!=null){
                        mListener.imgClick(getAdapterPosition(),imageView);
                    }
                }
            });
        }

        public void bindData(String content) {
            // Sizes the image view from the content before loading. Glide then loads the content
            // with no disk caching and shows the same drawable both while loading and on error.
            Utils.setImgHight(imageView,iApp,content);
            Glide.with(iApp.getAppContext())
                    .load(content)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.s_reply_pic).error(R.drawable.s_reply_pic)
                    .into(imageView);
        }
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        private EditText text;

        public TextViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.id_item_text_component);

            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) { // 此处为得到焦点时的处理内容
                        mListener.change(getAdapterPosition(), text);
                    }
                }
            });

            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // 得到最新的内容
                    String content = text.getText().toString().trim();
                    // 刷新数据
                    mData.get(getAdapterPosition()).setContent(content);
                }
            });
        }

        public void bindData(String content) {
            // setText also fires the TextWatcher above, which writes the trimmed text back into
            // the item.
            text.setText(content);
            int position=getAdapterPosition();

            // 是最后一个控件，并且文字内容为空
            if (position == getItemCount() - 1 && text.length() <= 0) {
                text.setHint("请输入内容");
                ViewGroup.LayoutParams layoutParams=text.getLayoutParams();
                if (position==0){
                    layoutParams.height= ViewGroup.LayoutParams.MATCH_PARENT;
                }else if (position==2){
                    layoutParams.height=500;
                }else{
                    layoutParams.height=250;
                }
                text.setLayoutParams(layoutParams);
            }else{
                // Recycled views may still carry the enlarged height and hint from a last-row
                // binding, so every other row is reset to wrap its content with no hint.
                ViewGroup.LayoutParams layoutParams=text.getLayoutParams();
                layoutParams.height= ViewGroup.LayoutParams.WRAP_CONTENT;
                text.setLayoutParams(layoutParams);
                text.setHint("");
            }
        }
    }

    /**
     * Keeps the given list by reference and redraws all rows.
     */
    public void setData(List<EditItem> data) {
        mData = data;
        notifyDataSetChanged();
    }

}
