/*
 * Binds a favorite-list row holder to its views and later releases them. inject looks up the
 * eighteen views, a title, badge and container for each of the three row layouts, by resource id
 * under the given source and stores each in the matching field of the target. reset sets the same
 * eighteen fields back to null.
 */
package cn.cyronex.iat.interaction.past;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class FavoriteActivity$CategoryAdapter$ViewHolder$$ViewInjector {
  /**
   * findRequiredView fails when the id is absent under source, and the quoted description names
   * the field in that failure, so every id here must exist in the inflated row layout.
   */
  public static void inject(ButterKnife.Finder finder, final FavoriteActivity.CategoryAdapter.ViewHolder target, Object source) {
    target.numTitle = (TextView) finder.findRequiredView(source, R.id.numtitle, "field 'numtitle'");
    target.dataType = (TextView) finder.findRequiredView(source, R.id.dataType, "field 'dataType'");
    target.dataImg = (ImageView) finder.findRequiredView(source, R.id.dataimg, "field 'dataimg'");
    target.favoriteImg = (ImageView) finder.findRequiredView(source, R.id.favoriteimg, "field 'favoriteimg'");
    // The red-point fields are plain View fields, so no cast is needed, unlike the typed widgets
    // around them.
    target.redPoint1 = finder.findRequiredView(source, R.id.red_point1, "field 'redPoint1'");
    target.actItem1 = (RelativeLayout) finder.findRequiredView(source, R.id.act_item1, "field 'actItem1'");
    target.numTitle2 = (TextView) finder.findRequiredView(source, R.id.numtitle2, "field 'numtitle2'");
    target.write2 = (ImageView) finder.findRequiredView(source, R.id.write2, "field 'write2'");
    target.content2Img = (ImageView) finder.findRequiredView(source, R.id.content2img, "field 'content2img'");
    target.favorite2Img = (ImageView) finder.findRequiredView(source, R.id.favorite2img, "field 'favorite2img'");
    target.redPoint2 = finder.findRequiredView(source, R.id.red_point2, "field 'redPoint2'");
    target.actItem2 = (RelativeLayout) finder.findRequiredView(source, R.id.act_item2, "field 'actItem2'");
    target.numTitle3 = (TextView) finder.findRequiredView(source, R.id.numtitle3, "field 'numtitle3'");
    target.write3 = (ImageView) finder.findRequiredView(source, R.id.write3, "field 'write3'");
    target.str3 = (TextView) finder.findRequiredView(source, R.id.str3, "field 'str3'");
    target.favorite3Img = (ImageView) finder.findRequiredView(source, R.id.favorite3img, "field 'favorite3img'");
    target.redPoint3 = finder.findRequiredView(source, R.id.red_point3, "field 'redPoint3'");
    target.actItem3 = (RelativeLayout) finder.findRequiredView(source, R.id.act_item3, "field 'actItem3'");
  }

  /**
   * Counterpart of inject: nulling every field drops the holder's references to the row's views;
   * it assumes nothing about which views were found.
   */
  public static void reset(FavoriteActivity.CategoryAdapter.ViewHolder target) {
    target.numTitle = null;
    target.dataType = null;
    target.dataImg = null;
    target.favoriteImg = null;
    target.redPoint1 = null;
    target.actItem1 = null;
    target.numTitle2 = null;
    target.write2 = null;
    target.content2Img = null;
    target.favorite2Img = null;
    target.redPoint2 = null;
    target.actItem2 = null;
    target.numTitle3 = null;
    target.write3 = null;
    target.str3 = null;
    target.favorite3Img = null;
    target.redPoint3 = null;
    target.actItem3 = null;
  }
}
