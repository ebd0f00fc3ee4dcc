/*
 * Rich editor whose content is a list of EditItem rows (type 0 is text, other types are images)
 * shown in a RecyclerView through XCRichEditorAdapter. Callers report the focused text box and its
 * row through setLastEditText and setLastPosition. addImage reads both to choose where to split
 * the text and insert the image, then points lastPosition at the new text row after it. getmDatas
 * returns the same list the adapter holds, so changes to it need notifyDataSetChanged afterwards.
 */
package cn.cyronex.iat.community.html2;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 图文编辑器：用 RecyclerView 显示 EditItem 列表(文字与图片交替)，由 XCRichEditorAdapter 绘制。
 * 列表总以文字项开头和结尾，图片两侧都是文字项。
 */
public class XCRichEditor extends FrameLayout {

    private RecyclerView mRecyclerView;
    private XCRichEditorAdapter mAdapter;
    private List<EditItem> mDatas = new ArrayList<>();

    // 最后获得焦点的文字框及其位置，图片插在它的光标处
    private EditText lastEditText;
    /**
     * -1 means no text row has had focus yet.
     */
    private int lastPosition = -1;

    public XCRichEditor(Context context) {
        this(context, null);
    }

    public XCRichEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XCRichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        addView(mRecyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // In the layout preview no adapter is created, so mAdapter stays null there.
        if (isInEditMode()) {
            return;
        }
        // 初始为一个空文字项，显示"请输入内容"
        mDatas.add(newText(""));
        mAdapter = new XCRichEditorAdapter(context);
        mAdapter.setData(mDatas);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void setListener(XCRichEditorAdapter.ComponentAdapterListener listener) {
        mAdapter.setComponentAdapterListener(listener);
    }

    public void setLastEditText(EditText editText) {
        lastEditText = editText;
    }

    public void setLastPosition(int position) {
        lastPosition = position;
    }

    /**
     * The live list shown by the editor; callers may change it and then call
     * notifyDataSetChanged.
     */
    public List<EditItem> getmDatas() {
        return mDatas;
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Inserts the image after the text item at lastPosition (the last text item when none has had
     * focus). That text is split at lastEditText's cursor: the part before stays, the part after
     * goes into a new text item placed after the image.
     */
    public void addImage(EditItem item) {
        if (mDatas.isEmpty()) {
            mDatas.add(newText(""));
        }
        int pos = lastPosition;
        // Falls back when lastPosition is out of range or points at an image: it uses the last row
        // and appends an empty text row if that row is an image. For example, [text, image] with
        // lastPosition -1 gives pos 2 on a new empty text row.
        if (pos < 0 || pos >= mDatas.size() || mDatas.get(pos).getType() != 0) {
            pos = mDatas.size() - 1;
            if (mDatas.get(pos).getType() != 0) {
                mDatas.add(newText(""));
                pos++;
            }
        }
        EditItem textItem = mDatas.get(pos);
        String text = textItem.getContent() == null ? "" : textItem.getContent();
        String before = text;
        String after = "";
        // 只有当文字框仍显示这一项时才按光标拆分(行可能已被复用)
        if (lastEditText != null && pos == lastPosition) {
            String raw = lastEditText.getText().toString();
            int cursor = lastEditText.getSelectionStart();
            // The box's text must match the stored content, which guards against a row reused for
            // another item. For example, raw "abcdef" with cursor 2 gives before "ab" and after
            // "cdef", and the list becomes ..., "ab", image, "cdef".
            if (raw.trim().equals(text.trim()) && cursor >= 0 && cursor <= raw.length()) {
                before = raw.substring(0, cursor);
                after = raw.substring(cursor);
            }
        }
        textItem.setContent(before);
        mDatas.add(pos + 1, item);
        mDatas.add(pos + 2, newText(after));
        // 之后的图片接在新文字项后
        lastEditText = null;
        lastPosition = pos + 2;
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(pos + 2);
    }

    private static EditItem newText(String content) {
        EditItem item = new EditItem();
        item.setType(0);
        item.setContent(content);
        return item;
    }
}
