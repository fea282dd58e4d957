/*
 * A full-screen Android activity that draws a device as a 3×4 grid of image tiles centred on the
 * screen and steps it through three visual states on taps, playing a sound at each step. Tapping
 * the centre tile opens a card dialog; onSelectCard records the chosen card's picture and
 * insertion sound and moves to the second state. Pulling the grip moves to the third state with a
 * looping sound, and the trigger stops that loop, plays the change sound and shows the card
 * picture in a dialog. The fields nCardId, bChanging and mp_changing carry this progress between
 * taps, so the handlers depend on being reached in that order.
 */
package jp.com.galveto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;

public class GalveToActivity extends Activity implements View.OnClickListener {

    private ImageView imgCardClose;
    private ImageView imgCardOpen;
    private ImageView imgDriver1;
    private ImageView imgDriver2;
    private ImageView imgDriver3;
    private ImageView imgDriver4;
    private ImageView imgCardSelect;
    private ImageView imgDriver5;
    private ImageView imgGripOpen;
    private ImageView imgGripClose;
    private ImageView imgTrigger;
    private ImageView imgDriver6;
    private ImageView imgDriver7;
    private ImageView imgDriver8;
    /**
     * The select, selected, grip and change players are created once in onCreate and released in
     * onDestroy; mp_card_in is replaced per card, and mp_changing exists only while the third
     * state's loop plays.
     */
    private MediaPlayer mp_select = null;
    private MediaPlayer mp_selected = null;
    private MediaPlayer mp_card_in = null;
    private MediaPlayer mp_grip = null;
    private MediaPlayer mp_changing = null;
    private MediaPlayer mp_change = null;
    /**
     * Holds the chosen card's picture resource id between selection and the trigger; 0 means there
     * is nothing to show.
     */
    private int nCardId;
    /**
     * Set when the grip is pulled and cleared by grip-open or trigger, so the change sound plays
     * at most once per pull.
     */
    private boolean bChanging = false;
    private AlertDialog SelectDlg;
    private Dialog m_AnimDlg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the content
        // is already set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        mp_select = MediaPlayer.create(this, R.raw.select);
        mp_selected = MediaPlayer.create(this, R.raw.selected);
        mp_grip = MediaPlayer.create(this, R.raw.change);
        mp_change = MediaPlayer.create(this, R.raw.kamenride_diend);

        // Looks up every tile view into the fields; the setDriverN methods and onClick rely on
        // this having run first.
        setLayout();

        // Dlg生成
        m_AnimDlg = new Dialog(this, R.style.DialogEffect);
        // Holds the card picture shown by the trigger; it is closed when the change sound
        // completes.
        m_AnimDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // カスタムビューを設定
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.custom_dialog,
                findViewById(R.id.layout_root));
        // アラートダイアログの生成
        SelectDlg = new AlertDialog.Builder(this).setTitle("カードを選択").setView(
                layout).create();
    }

    /**
     * Centres the tile grid using the size of the first whole-device bitmap and offsets the two
     * card-cover images from that same origin.
     */
    private void setLayout() {
        // ディスプレイサイズ取得
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nWidth = metrics.widthPixels;
        int nHeight = metrics.heightPixels;

        // リソースの画像ファイル（オリジナルサイズ）
        Bitmap orgSize_driver = BitmapFactory.decodeResource(getResources(),
                R.drawable.galveto1);
        int nOrgWidth = orgSize_driver.getWidth();
        int nOrgHeight = orgSize_driver.getHeight();

        // Integer halves of the spare space, e.g. a 1080-pixel-wide screen and a 500-pixel bitmap
        // give a left margin of 290; a bitmap wider than the screen gives a negative value.
        int nLeftMargin = (nWidth - nOrgWidth) / 2;
        int nTopMargin = (nHeight - nOrgHeight) / 2;
        TableLayout driverLayout = findViewById(R.id.DriverLayout);
        driverLayout.setPadding(nLeftMargin, nTopMargin, 0, 0);

        // Float division so offsets follow the bitmap's width; a 946-pixel bitmap gives a scale of
        // 2.0.
        float nScale = nOrgWidth / 473F;

        // カードカバーレイアウト
        // 閉じた状態
        imgCardClose = findViewById(R.id.card_close);
        // With a scale of 2.0, the closed cover sits 74 pixels below and 304 pixels right of the
        // grid origin; the open cover differs only in its left offset.
        int nCloseTopMargin = nTopMargin + (int) (37 * nScale);
        int nCloseLeftMargin = nLeftMargin + (int) (152 * nScale);
        imgCardClose.setPadding(nCloseLeftMargin, nCloseTopMargin, 0, 0);
        // 開いた状態
        imgCardOpen = findViewById(R.id.card_open);
        int nOpenTopMargin = nTopMargin + (int) (37 * nScale);
        int nOpenLeftMargin = nLeftMargin + (int) (63 * nScale);
        imgCardOpen.setPadding(nOpenLeftMargin, nOpenTopMargin, 0, 0);

        // ドライバレイアウト
        imgDriver1 = findViewById(R.id.driver_0_0);
        imgDriver2 = findViewById(R.id.driver_1_0);
        imgDriver3 = findViewById(R.id.driver_2_0);
        imgDriver4 = findViewById(R.id.driver_0_1);
        imgCardSelect = findViewById(R.id.driver_1_1);
        imgCardSelect.setOnClickListener(this);
        imgDriver5 = findViewById(R.id.driver_2_1);
        imgGripOpen = findViewById(R.id.driver_0_2);
        imgGripOpen.setOnClickListener(this);
        imgGripClose = findViewById(R.id.driver_1_2);
        imgGripClose.setOnClickListener(this);
        imgTrigger = findViewById(R.id.driver_2_2);
        imgTrigger.setOnClickListener(this);
        imgDriver6 = findViewById(R.id.driver_0_3);
        imgDriver7 = findViewById(R.id.driver_1_3);
        imgDriver8 = findViewById(R.id.driver_2_3);

        setDriver1();
    }

    /**
     * First state: only the card slot responds, both covers are hidden, and the grip tiles are
     * disabled.
     */
    private void setDriver1() {
        imgDriver1.setImageResource(R.drawable.galveto1_x0_y0);
        imgDriver2.setImageResource(R.drawable.galveto1_x1_y0);
        imgDriver3.setImageResource(R.drawable.galveto1_x2_y0);
        imgDriver4.setImageResource(R.drawable.galveto1_x0_y1);
        imgCardSelect.setImageResource(R.drawable.galveto1_x1_y1);
        imgCardSelect.setClickable(true);
        imgDriver5.setImageResource(R.drawable.galveto1_x2_y1);
        imgGripOpen.setImageResource(R.drawable.galveto1_x0_y2);
        imgGripOpen.setClickable(false);
        imgGripClose.setImageResource(R.drawable.galveto1_x1_y2);
        imgGripClose.setClickable(false);
        imgTrigger.setImageResource(R.drawable.galveto1_x2_y2);
        imgDriver6.setImageResource(R.drawable.galveto1_x0_y3);
        imgDriver7.setImageResource(R.drawable.galveto1_x1_y3);
        imgDriver8.setImageResource(R.drawable.galveto1_x2_y3);
        // カードカバー
        imgCardOpen.setVisibility(View.INVISIBLE);
        imgCardClose.setVisibility(View.INVISIBLE);
    }

    /**
     * Second state, entered after a card is chosen or the grip is reopened: the card slot and
     * grip-pull tile respond and the closed cover shows the card.
     */
    private void setDriver2() {
        imgDriver1.setImageResource(R.drawable.galveto2_x0_y0);
        imgDriver2.setImageResource(R.drawable.galveto2_x1_y0);
        imgDriver3.setImageResource(R.drawable.galveto2_x2_y0);
        imgDriver4.setImageResource(R.drawable.galveto2_x0_y1);
        imgCardSelect.setImageResource(R.drawable.galveto2_x1_y1);
        imgCardSelect.setClickable(true);
        imgDriver5.setImageResource(R.drawable.galveto2_x2_y1);
        imgGripOpen.setImageResource(R.drawable.galveto2_x0_y2);
        imgGripOpen.setClickable(false);
        imgGripClose.setImageResource(R.drawable.galveto2_x1_y2);
        imgGripClose.setClickable(true);
        imgTrigger.setImageResource(R.drawable.galveto2_x2_y2);
        imgDriver6.setImageResource(R.drawable.galveto2_x0_y3);
        imgDriver7.setImageResource(R.drawable.galveto2_x1_y3);
        imgDriver8.setImageResource(R.drawable.galveto2_x2_y3);
        // カードカバー
        imgCardOpen.setVisibility(View.INVISIBLE);
        imgCardClose.setVisibility(View.VISIBLE);
    }

    /**
     * Third state, entered by pulling the grip: starts a fresh looping player, leaves only
     * grip-open and the trigger responsive, and swaps to the open cover.
     */
    private void setDriver3() {
        mp_changing = MediaPlayer.create(this, R.raw.changing);
        mp_changing.setLooping(true);
        mp_changing.start();
        imgDriver1.setImageResource(R.drawable.galveto3_x0_y0);
        imgDriver2.setImageResource(R.drawable.galveto3_x1_y0);
        imgDriver3.setImageResource(R.drawable.galveto3_x2_y0);
        imgDriver4.setImageResource(R.drawable.galveto3_x0_y1);
        imgCardSelect.setImageResource(R.drawable.galveto3_x1_y1);
        imgCardSelect.setClickable(false);
        imgDriver5.setImageResource(R.drawable.galveto3_x2_y1);
        imgGripOpen.setImageResource(R.drawable.galveto3_x0_y2);
        imgGripOpen.setClickable(true);
        imgGripClose.setImageResource(R.drawable.galveto3_x1_y2);
        imgGripClose.setClickable(false);
        imgTrigger.setImageResource(R.drawable.galveto3_x2_y2);
        imgDriver6.setImageResource(R.drawable.galveto3_x0_y3);
        imgDriver7.setImageResource(R.drawable.galveto3_x1_y3);
        imgDriver8.setImageResource(R.drawable.galveto3_x2_y3);
        // カードカバー
        imgCardOpen.setVisibility(View.VISIBLE);
        imgCardClose.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tile's id; tiles without a listener never reach here.
        switch (v.getId()) {
        // カード入れ
        case R.id.driver_1_1:
            SelectDlg.show();
            // セレクトサウンド再生
            mp_select.start();
            break;
        // グリップ開く
        case R.id.driver_0_2:
            // Stopping, releasing and nulling the loop lets the null checks in the trigger case
            // and onStop skip a player that is already gone.
            if (mp_changing != null) {
                mp_changing.stop();
                mp_changing.reset();
                mp_changing.release();
                mp_changing = null;
            }
            mp_grip.start();
            setDriver2();
            bChanging = false;
            break;
        // グリップ引く
        case R.id.driver_1_2:
            // Plays the grip sound and the current card's insertion sound together before
            // switching to the third state.
            mp_grip.start();
            mp_card_in.start();
            setDriver3();
            bChanging = true;
            break;
        // トリガー
        case R.id.driver_2_2:
            if (mp_changing != null) {
                mp_changing.stop();
                mp_changing.reset();
                mp_changing.release();
                mp_changing = null;
            }
            // Only a grip pull since the last grip-open or trigger sets the flag, so repeated
            // trigger taps stay silent.
            if (bChanging) {
                mp_change.start();
                bChanging = false;
            }
            // Registered on each trigger tap; whenever the change sound finishes, the card dialog
            // is dismissed.
            mp_change
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            m_AnimDlg.dismiss();
                        }
                    });
            // A non-zero id means a card was chosen but not yet shown; zeroing it makes the next
            // trigger tap show nothing until a new card is chosen.
            if (nCardId != 0) {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(nCardId);
                m_AnimDlg.setContentView(imageView);
                m_AnimDlg.show();
                nCardId = 0;
            }
            break;
        }   
    }

    /**
     * Receives the tapped card view, sets both cover images and the card sound from its id, then
     * closes the dialog and returns the device to the second state.
     */
    public void onSelectCard(View view) {
        nCardId = view.getId();
        // カードを設定
        switch (nCardId) {
        case R.id.card_kamenride01:
            imgCardClose.setImageResource(R.drawable.card_diend);
            imgCardOpen.setImageResource(R.drawable.card_diend);
            // The field now holds the picture resource id rather than the tapped view's id; the
            // trigger handler reads it as an image.
            nCardId = R.drawable.img_kamenride_diend;
            // 効果音を設定
            if (mp_card_in != null) {
                // Releasing the previous card's player before creating the new one keeps a single
                // insertion player alive.
                mp_card_in.release();
            }
            mp_card_in = MediaPlayer.create(this, R.raw.card_in_kamenride);
            break;
        case R.id.card_finalkamenride01:
            imgCardClose.setImageResource(R.drawable.card_diend_fa);
            imgCardOpen.setImageResource(R.drawable.card_diend_fa);
            nCardId = R.drawable.img_finalkamenride_diend;
            // 効果音を設定
            if (mp_card_in != null) {
                mp_card_in.release();
            }
            mp_card_in = MediaPlayer.create(this, R.raw.card_in_finalattackride);
            break;
        default:
            break;
        }
        // Runs for every tapped view, matched or not, so the dialog always closes and the device
        // shows the second state.
        SelectDlg.dismiss();
        // セレクトドサウンド再生
        mp_selected.start();
        // ドライバをセット
        setDriver2();
    }

    /**
     * Only the looping player is stopped here, so leaving the screen silences it while the
     * one-shot players stay ready.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mp_changing != null) {
            mp_changing.stop();
            mp_changing.reset();
            mp_changing.release();
            mp_changing = null;
        }
    }

    /**
     * Releases the players made in onCreate, plus the card player if one was ever selected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mp_select.release();
        mp_selected.release();
        mp_grip.release();
        mp_change.release();
        if (mp_card_in != null) {
            mp_card_in.release();
        }
    }
}
