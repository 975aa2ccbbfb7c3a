/*
 * Runs the in-game screen. The native game side draws the table inside the SDL activity, and this
 * activity adds an Android overlay on top: four player panels, chat bubbles, a status row with
 * action buttons, a round-info button, an auto-pass button and the menu. Engine events come in
 * through the EventManager listener callbacks and become overlay changes. Table data, settings and
 * user choices go back to the engine as Gson JSON through postEventToGame with a ServerEvent id,
 * while moves and start, resign, abort and ban commands go to the server through the TCP client.
 * The callbacks share state: positions maps server seats to screen sides, the marker fields hold
 * engine-reported screen anchors, and needLoadProgress holds back single moves until a full
 * progress reload is requested. Listeners are added in onResume and removed in onPause, and a
 * restart makes the next resume reload progress and resend settings.
 */
package com.galrodex.mahjong3d.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.game.ReconnectionView;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.ContactUsActivity;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.galrodex.mahjong3d.LocaleUtil;
import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.MahjongApplication;
import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.dto.AutoPassOptionsDto;
import com.galrodex.mahjong3d.dto.ButtonClickedDto;
import com.galrodex.mahjong3d.dto.ChangeHudDto;
import com.galrodex.mahjong3d.dto.ChangeHudHideAllDto;
import com.galrodex.mahjong3d.dto.ChangeHudShowDialogDto;
import com.galrodex.mahjong3d.dto.ChangeHudShowMessageDto;
import com.galrodex.mahjong3d.dto.ChangeHudShowPanelsDto;
import com.galrodex.mahjong3d.dto.ChangePreferencesDto;
import com.galrodex.mahjong3d.dto.FocusPlayerChangedDto;
import com.galrodex.mahjong3d.dto.GameAspectDto;
import com.galrodex.mahjong3d.dto.GameDoraChangedDto;
import com.galrodex.mahjong3d.dto.GameEndDto;
import com.galrodex.mahjong3d.dto.GameMarkerDto;
import com.galrodex.mahjong3d.dto.GameMarkersDto;
import com.galrodex.mahjong3d.dto.GamePauseDto;
import com.galrodex.mahjong3d.dto.GameRiichiDeclaredDto;
import com.galrodex.mahjong3d.dto.GameSettingsDto;
import com.galrodex.mahjong3d.dto.GameStatsDto;
import com.galrodex.mahjong3d.dto.GameTableOptionsDto;
import com.galrodex.mahjong3d.dto.GameTurnChangedDto;
import com.galrodex.mahjong3d.dto.NeedStartReceivedDto;
import com.galrodex.mahjong3d.dto.PlayerChangedDto;
import com.galrodex.mahjong3d.dto.PlayersChangedDto;
import com.galrodex.mahjong3d.dto.TableOptionsDto;
import com.galrodex.mahjong3d.dto.VariantDto;
import com.galrodex.mahjong3d.game.autopass.AutoPassAdapter;
import com.galrodex.mahjong3d.game.autopass.AutoPassDialogFragment;
import com.galrodex.mahjong3d.mainhall.CreateTableActivity;
import com.galrodex.mahjong3d.mainhall.MahjongPreferencesActivity;
import com.galrodex.mahjong3d.model.MahjongTableOptions;
import com.galrodex.mahjong3d.model.Table;
import com.galrodex.mahjong3d.view.HandView;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.libsdl.app.SDLActivity;

/**
 * Listens to engine events from EventManager, to game-state and table changes from the model, and
 * to buttons of the results fragment and the auto-pass dialog. Most methods that change views post
 * the work with runOnUiThread, so they can be called from another thread. Those that touch views
 * directly, such as showChatMessage, onGameFinished and redrawPlayersContainers, need their caller
 * to be on the UI thread already.
 */
public class GameActivity extends SDLActivity implements EventManager.EventManagerListener, OnGameMahjongStateChangedListener, OnGameMahjongTableChangedListener, GameResultsFragment.OnGameResultsFragmentInteractionListener, AutoPassDialogFragment.AutopassDialogInteractionListener {

    /**
     * Action names that match the bracketed button text of a status message. onUserClickGameButton
     * compares the raw action against them: INVITE opens the invite chat, and RIICHI asks for
     * confirmation before anything is sent to the engine.
     */
    public static final String ACTION_RIICHI = "RIICHI";
    public static final String ACTION_INVITE = "INVITE";
    /**
     * The projection is stored under this key in the default shared preferences by its enum
     * constant name, and it is read back with GameProjection.valueOf. When nothing is stored,
     * DEFAULT_GAME_PROJECTION (3D) is used.
     */
    private static final String PREFERENCE_KEY_GAME_PROJECTION = "PREFERENCE_KEY_GAME_PROJECTION";
    private static final GameSettingsDto.GameProjection DEFAULT_GAME_PROJECTION = GameSettingsDto.GameProjection.PROJECTION_3D;
    /**
     * Ids passed to menu.addButton and matched in onMenuItemClick and onUpdateMenu. An id that is
     * not handled in the switch there falls through to the superclass handler.
     */
    public static final int MENU_OPTIONS = 2;
    public static final int MENU_PREFERENCES = 3;
    public static final int MENU_HELP = 4;
    public static final int MENU_RECONNECT = 5;
    public static final int MENU_CLOSE = 6;
    public static final int MENU_SOUND = 7;
    public static final int MENU_RULES = 9;
    public static final int MENU_RESIGN = 10;
    public static final int MENU_ABORT = 11;
    public static final int MENU_CONTACT_US = 12;

    /**
     * Tag of the results fragment added in onGameEndedEventReceived. The continue, error and hide
     * paths look the fragment up by this tag to remove it. The round-info tag below is also the
     * tag under which the auto-pass dialog is shown.
     */
    public static final String FRAGMENT_TAG_GAME_RESULTS = "GAME_RESULTS";
    public static final String DIALOG_FRAGMENT_GAME_ROUND_INFO = "dialog_game_round_info";
    public static final String DIALOG_FRAGMENT_GAME_DELAY = "dialog_game_delay";
    /**
     * Five dp converted to pixels once, when the class loads. It is the gap kept between panels
     * and screen edges, and between the bottom panel and the message row.
     */
    public static final int PLAYER_CONTAINER_OFFSET = DIPConvertor.dptopx(5);

    /**
     * Maps a server seat number to the screen side the engine placed that seat on. Only showPanel
     * writes it. showRoundInfo, hidePanels, showChatMessage and redrawPlayersContainers read it,
     * and a seat missing from it gets no underline, no chat bubble and no visibility change.
     */
    private Map<Integer, GameSeat> positions = new HashMap<>();
    /**
     * Layout listener that keeps the message row beside the bottom panel. It is kept in a field so
     * that showPanel can unregister the previous listener before it registers a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener messagesBesidePanelListener;
    private ImageView buttonMenu;
    private View rootElement;

    /**
     * Panel containers for the four screen sides. Only the top, left and right sides have a ban
     * button field; the bottom side does not.
     */
    private LinearLayout playerContainerUp;
    private LinearLayout playerContainerDown;
    private LinearLayout playerContainerLeft;
    private LinearLayout playerContainerRight;

    private Button buttonSeatUpBan;
    private Button buttonSeatLeftBan;
    private Button buttonSeatRightBan;

    private TextView textViewSeatUpPlayerName;
    private TextView textViewSeatUpPlayerPoints;
    private TextView textViewSeatRightPlayerName;
    private TextView textViewSeatRightPlayerPoints;
    private TextView textViewSeatLeftPlayerName;
    private TextView textViewSeatLeftPlayerPoints;
    private TextView textViewSeatDownPlayerName;
    private TextView textViewSeatDownPlayerPoints;

    private ImageView imageViewSeatUpPlayerAvatar;
    private ImageView imageViewSeatDownPlayerAvatar;
    private ImageView imageViewSeatLeftPlayerAvatar;
    private ImageView imageViewSeatRightPlayerAvatar;

    /**
     * Riichi stick icons, one per side. onGameRiichiDeclaredEventReceived shows exactly the ones
     * listed in the latest event.
     */
    private ImageView imageViewSeatUpRiichiWand;
    private ImageView imageViewSeatDownRiichiWand;
    private ImageView imageViewSeatLeftRiichiWand;
    private ImageView imageViewSeatRightRiichiWand;

    /**
     * Row that holds the engine's status text and action buttons. Its layout rules switch between
     * two setups: the centred pre-game layout from onStartButtonVisibility, and the in-game layout
     * beside the bottom panel from onCreate and onPlayEventReceived.
     */
    private FlexboxLayout containerMessages;
    /**
     * Auto-pass options with their checked state. Null means the list was never built, or was
     * reset by onResetAutopassEventReceived. The button click builds it from the game type's
     * options the first time, and the dialog callback replaces it.
     */
    private List<AutoPassAdapter.CheckableAutopass> autopassList = null;
    /**
     * Dora tile names from the latest dora event, passed as they are to the round-info dialog.
     * Stays null until the first such event arrives.
     */
    private String[] doraTiles;
    private Button buttonRoundInfo;
    /**
     * Screen anchors reported by the engine, stored by marker name in onGameMarkersEventReceived.
     * Their x and y are multiplied by the decor view's width and height, so they act as fractions
     * of the screen: 0.5 is the middle. A null marker makes the matching panel hidden or leaves it
     * where it is.
     */
    private GameMarkerDto topGameMarkerDto;
    private GameMarkerDto bottomGameMarkerDto;
    private GameMarkerDto bottomWallGameMarkerDto;
    private GameMarkerDto leftGameMarkerDto;
    private GameMarkerDto rightGameMarkerDto;
    /**
     * Set in onResume when a game is in progress. While it is true, onMoveReceived drops incoming
     * server moves. reloadGameState clears it when it requests the full game progress, and from
     * then on moves are forwarded again.
     */
    private boolean needLoadProgress;
    /**
     * Number of chat lines received since the chat button was last pressed. Only the badge is
     * capped at 99; the counter itself keeps counting.
     */
    private int unreadedMessagesCount = 0;

    private TextView messageIndicatorView;
    private RelativeLayout buttonChat;
    /**
     * Set by onRestart and consumed by the next onResume. That resume then reloads game progress,
     * resends settings and resends the player list.
     */
    boolean isNeedReconnect = false;

    private TextView textViewSeatUpMessageBubble;
    private TextView textViewSeatLeftMessageBubble;
    private TextView textViewSeatRightMessageBubble;
    private TextView textViewSeatDownMessageBubble;
    /**
     * Last stats passed to showRoundInfo. It is stored before any UI work is posted, so
     * onShowStatsEventReceived opens the dialog with the newest stats even if the button has not
     * been updated yet.
     */
    @Nullable
    private GameStatsDto currentGameStatus;
    /**
     * Meld-choice dialog that is currently open, if any. A click on any choice dismisses it, and
     * so does a hide-dialog event while it is showing.
     */
    @Nullable
    private AlertDialog meldAlertDialog;
    /**
     * Delay dialog created by the last onGameDelayReceived(true). A false call dismisses this
     * instance.
     */
    private GameDelayDialogFragment gameDelayDialogFragment;

    /**
     * ENUM POSITION
     */
    public enum GameSeat {
        /**
         * Screen side as seen from the local view, used in engine DTOs for panel position, turn
         * and riichi. Panel DTOs are parsed with Gson, which matches enum values by constant name
         * unless they are annotated, so renaming a constant can change how engine JSON is read.
         */
        DOWN,
        UP,
        LEFT,
        RIGHT
    }

    /**
     * Builds the overlay over the SDL view and wires its buttons. initJNI runs right after
     * super.onCreate, before this activity posts any event. Every view lookup is inside the decor
     * null check, and later methods assume these fields were set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initJNI();

        // Overlay with actions for game activity
        FrameLayout decor = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        if (decor != null) {
            // The first child of the content frame is cast to RelativeLayout and the overlay is
            // appended to it. Children added last are drawn last, so the overlay draws above the
            // game view in the same parent.
            RelativeLayout contentView = (RelativeLayout) decor.getChildAt(0);
            View gameOverlay = LayoutInflater.from(this).inflate(R.layout.game_overlay, null);
            contentView.addView(gameOverlay);


            buttonMenu = (ImageView) findViewById(R.id.button_menu);
            buttonMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });


            // The chat button is a RelativeLayout that also holds the unread badge found just
            // below.
            buttonChat = (RelativeLayout) findViewById(R.id.button_chat);
            buttonChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the chat from this button clears the unread counter and hides the
                    // badge before the chat screen starts.
                    unreadedMessagesCount = 0;
                    updateMessageCountView();
                    onChatButtonClick(v);
                }
            });


            messageIndicatorView = (TextView) findViewById(R.id.message_indicator);
            // At this point the counter is 0, so the badge starts hidden.
            updateMessageCountView();

            // Layout ids use compass names for the screen sides: the top side is north, left is
            // west, right is east and the bottom side is south.
            playerContainerUp = (LinearLayout) findViewById(R.id.player_container_north);
            buttonSeatUpBan = (Button) findViewById(R.id.button_north_ban);
            textViewSeatUpPlayerName = (TextView) findViewById(R.id.text_view_north_player_name);
            textViewSeatUpPlayerPoints = (TextView) findViewById(R.id.text_view_north_player_points);
            textViewSeatUpMessageBubble = (TextView) findViewById(R.id.message_bubble_north_side);
            imageViewSeatUpPlayerAvatar = (ImageView) findViewById(R.id.image_view_north_player_avatar);
            imageViewSeatUpRiichiWand = (ImageView) findViewById(R.id.image_riichi_wand_north);

            playerContainerLeft = (LinearLayout) findViewById(R.id.player_container_west);
            buttonSeatLeftBan = (Button) findViewById(R.id.button_west_ban);
            textViewSeatLeftPlayerName = (TextView) findViewById(R.id.text_view_west_player_name);
            textViewSeatLeftPlayerPoints = (TextView) findViewById(R.id.text_view_west_player_points);
            textViewSeatLeftMessageBubble = (TextView) findViewById(R.id.message_bubble_west_side);
            imageViewSeatLeftPlayerAvatar = (ImageView) findViewById(R.id.image_view_west_player_avatar);
            imageViewSeatLeftRiichiWand = (ImageView) findViewById(R.id.image_riichi_wand_west);

            playerContainerRight = (LinearLayout) findViewById(R.id.player_container_east);
            buttonSeatRightBan = (Button) findViewById(R.id.button_east_ban);
            textViewSeatRightPlayerName = (TextView) findViewById(R.id.text_view_east_player_name);
            textViewSeatRightPlayerPoints = (TextView) findViewById(R.id.text_view_east_player_points);
            textViewSeatRightMessageBubble = (TextView) findViewById(R.id.message_bubble_east_side);
            imageViewSeatRightPlayerAvatar = (ImageView) findViewById(R.id.image_view_east_player_avatar);
            imageViewSeatRightRiichiWand = (ImageView) findViewById(R.id.image_riichi_wand_east);

            textViewSeatDownPlayerName = (TextView) findViewById(R.id.text_view_south_player_name);
            textViewSeatDownPlayerPoints = (TextView) findViewById(R.id.text_view_south_player_points);
            textViewSeatDownMessageBubble = (TextView) findViewById(R.id.message_bubble_south_side);
            imageViewSeatDownPlayerAvatar = (ImageView) findViewById(R.id.image_view_south_player_avatar);
            playerContainerDown = (LinearLayout) findViewById(R.id.player_container_south);
            imageViewSeatDownRiichiWand = (ImageView) findViewById(R.id.image_riichi_wand_south);
            containerMessages = (FlexboxLayout) findViewById(R.id.container_messages);
            // Initial in-game layout of the message row: full width to the right of the bottom
            // panel, bottom-aligned with view_dummy with a 65 dp bottom margin, and items packed
            // from the start. onPlayEventReceived applies the same rules again after the centred
            // pre-game layout.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, playerContainerDown.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,  R.id.view_dummy);
            layoutParams.setMargins(DIPConvertor.dptopx(8), 0, 0, DIPConvertor.dptopx(65));
            containerMessages.setLayoutParams(layoutParams);
            containerMessages.setBackgroundResource(0);
            containerMessages.setJustifyContent(JustifyContent.FLEX_START);

            // Asks hidePanels to hide every side recorded in positions. The work is posted to the
            // UI thread.
            ChangeHudHideAllDto changeHudHideAllDto = new ChangeHudHideAllDto();
            changeHudHideAllDto.setHide(true);
            hidePanels(changeHudHideAllDto);

            // Tapping any seat's chat bubble opens the chat in the same way as the chat button,
            // but it does not clear the unread counter.
            textViewSeatDownMessageBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GameActivity.this.onChatButtonClick(view);
                }
            });
            textViewSeatUpMessageBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GameActivity.this.onChatButtonClick(view);
                }
            });
            textViewSeatLeftMessageBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GameActivity.this.onChatButtonClick(view);
                }
            });
            textViewSeatRightMessageBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GameActivity.this.onChatButtonClick(view);
                }
            });

            // Hidden at first; the showRoundInfo call with default stats below makes it visible
            // again on the UI thread.
            buttonRoundInfo = (Button) findViewById(R.id.button_round_info);
            buttonRoundInfo.setVisibility(View.GONE);



            // reconnectionView is a field inherited from the superclass. onResume hands it the
            // game state, and onOpponentLostConnection writes its disclaimer text.
            reconnectionView = (ReconnectionView) findViewById(R.id.reconnectionDialog);
        }
        // Returned by getLayoutRootElement. It is the content frame, or null when the frame was
        // not found.
        rootElement = decor;

        // Initial round info shown until the game reports its own stats
        GameStatsDto gameStatsDto = new GameStatsDto();
        // Defaults: east wind, seat 0 as both dealer and first dealer, round 1, one deal and
        // counter 0. Engine stats replace them later through onGameStatsChangedEventReceived.
        gameStatsDto.setWind("EAST");
        gameStatsDto.setDealerSeat(0);
        gameStatsDto.setFirstDealerSeat(0);
        gameStatsDto.setRoundNumber(1);
        gameStatsDto.setDealsCount(1);
        gameStatsDto.setCounter(0);
        showRoundInfo(gameStatsDto);

        // The button's label names the projection that a tap switches to: with 2D stored it reads
        // 3D, otherwise it reads 2D. GameProjection.valueOf throws IllegalArgumentException if the
        // stored text is not a constant name.
        Button projectionButton = (Button)findViewById(R.id.button_game_projection);
        SharedPreferences projection = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String gameProjection = projection.getString(PREFERENCE_KEY_GAME_PROJECTION, DEFAULT_GAME_PROJECTION.name());
        GameSettingsDto.GameProjection gameProjectionEnum = GameSettingsDto.GameProjection.valueOf(gameProjection);
        if (gameProjection != null) {
            if (gameProjectionEnum == GameSettingsDto.GameProjection.PROJECTION_2D) {
                projectionButton.setText("3D");
            } else {
                projectionButton.setText("2D");
            }
        }
        // Each tap toggles the stored projection, relabels the button and calls
        // sendGraphicSettings with marker recalculation. The engine therefore gets the new
        // projection, the aspect ratio and a RECALC_MARKERS event in that order.
        projectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences projection = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String gameProjection = projection.getString(PREFERENCE_KEY_GAME_PROJECTION, DEFAULT_GAME_PROJECTION.name());
                GameSettingsDto.GameProjection gameProjectionEnum = GameSettingsDto.GameProjection.valueOf(gameProjection);
                if (gameProjectionEnum == GameSettingsDto.GameProjection.PROJECTION_2D) {
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background. sendGraphicSettings below therefore already reads the new
                    // projection.
                    projection.edit().putString(PREFERENCE_KEY_GAME_PROJECTION, GameSettingsDto.GameProjection.PROJECTION_3D.name()).apply();
                    projectionButton.setText("2D");
                    sendGraphicSettings(true);
                } else {
                    projection.edit().putString(PREFERENCE_KEY_GAME_PROJECTION, GameSettingsDto.GameProjection.PROJECTION_2D.name()).apply();
                    projectionButton.setText("3D");
                    sendGraphicSettings(true);
                }
            }
        });
    }

    /**
     * Registers for engine events, then reloads the table from the data provider. With no table,
     * the user is sent to the main hall if the client is still connected, reusing an existing
     * instance through CLEAR_TOP and SINGLE_TOP, or to the login screen otherwise. With a table,
     * it subscribes to table and state changes and sets needLoadProgress when a game is running.
     */
    @Override
    protected void onResume() {
        super.onResume();

        EventManager.getInstance().addListener(this);

        table = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getMyTable();
        if (table == null) {
            // Only the connection state decides between main hall and login; no table reload is
            // attempted here.
            if (TCPClientHolder.getTCPClient(currentTcpClient).isConnected()) {
                Intent i = new Intent(this, MainHallActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            } else {
                BaseActivity.switchToLoginScreen();
            }
        } else {
            table.addOnTableChangedListener(this);
            // The table's game state goes into the inherited state field and is shared with the
            // reconnection view. onPause removes the listener added here from this same object.
            state = (GameState) table.getGameState();
            reconnectionView.setState(state);
            ((GameState) state).addOnGameStateChangedListener(this);
            // A running game always sets needLoadProgress, so onMoveReceived drops moves until
            // reloadGameState runs. On a first start that happens through onOptionsChanged when
            // the engine sends HIDE_LOADING. After a restart it happens right here, together with
            // resending preferences and graphic settings without a marker recalculation.
            if (state.isGameInProgress()) {
                needLoadProgress = true;
                if (isNeedReconnect) {
                    reloadGameState();
                    sendPreferencesSettings();
                    sendGraphicSettings(false);
                }
            }
            // After a restart the player list is resent to the engine whether or not a game is
            // running, and the flag is cleared so that later resumes skip this.
            if (isNeedReconnect) {
                isNeedReconnect = false;
                onPlayersChanged();
            }
        }
    }

    /**
     * Undoes the registrations made in onResume. The table and state listeners are removed only
     * when a table was loaded, which matches the branch that added them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventManager.getInstance().removeListener(this);
        if (table != null) {
            table.removeOnTableChangedListener(this);
            ((GameState) state).removeOnGameStateChangedListener(this);
            // Tells the sound engine that the game table is no longer visible.
            SoundEngine.getInstance().setGameTableVisible(false);
        }
    }

    /**
     * Runs only when the activity comes back from the stopped state, and always before onResume,
     * so the flag is already set for that resume.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        isNeedReconnect = true;
    }

    /**
     * Narrows the inherited state and table fields to this game's types through casts.
     */
    @Override
    protected GameState getState() {
        return (GameState) state;
    }

    @Override
    protected Table getTable() {
        return (Table) table;
    }

    /**
     * Updates the round-info button for a stats update: the label from the wind, the underline on
     * the first dealer's name, and a click handler that opens the round-info dialog with these
     * stats. The stats are stored on the calling thread; the views change on the UI thread.
     */
    private void showRoundInfo(final GameStatsDto gameStats) {
        currentGameStatus = gameStats;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameStats != null) {
                    if (buttonRoundInfo.getVisibility() != View.VISIBLE) {
                        buttonRoundInfo.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(gameStats.getWind())){
                        // The label is read from a string resource named after the wind. For
                        // example, EAST becomes wind_east_short. An empty or null wind keeps the
                        // previous label.
                        buttonRoundInfo.setText(LocaleUtil.getLocalizedStringByStringIdentifier(GameActivity.this, "wind_" + gameStats.getWind().toLowerCase(Locale.US) + "_short"));
                    }
                    if (table != null) {
                        Player firstDealerPlayer = null;
                        if (gameStats.getFirstDealerSeat() != null) {
                            // The first dealer is looked up by server seat. It is only underlined
                            // once showPanel has recorded that seat's screen side.
                            firstDealerPlayer = table.getPlayer(gameStats.getFirstDealerSeat());
                        }

                        // Underlines are cleared on all four names before one is set again, so a
                        // change of first dealer moves the underline rather than adding a second
                        // one.
                        textViewSeatUpPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        textViewSeatLeftPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        textViewSeatRightPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        textViewSeatDownPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

                        // positions translates the first dealer's server seat into a screen
                        // side. It is filled by showPanel; a seat it has not placed yet gets no
                        // underline.
                        if (firstDealerPlayer != null && positions.get(firstDealerPlayer.getSeat(getTable())) != null) {
                            // The side comes from positions, so the underline follows whichever
                            // screen side the engine gave that seat.
                            switch (positions.get(firstDealerPlayer.getSeat(getTable()))) {
                                case UP:
                                    textViewSeatUpPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                case LEFT:
                                    textViewSeatLeftPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                case RIGHT:
                                    textViewSeatRightPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                case DOWN:
                                    textViewSeatDownPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Each stats update installs a new click listener that captures these stats
                    // and replaces the previous one. A dealer name is empty when its seat is null
                    // or has no player.
                    buttonRoundInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentManager fm = getFragmentManager();

                            Player currentDealerPlayer = null;
                            if (gameStats.getDealerSeat() != null) {
                                currentDealerPlayer = table.getPlayer(gameStats.getDealerSeat());
                            }
                            Player firstDealerPlayer = null;
                            if (gameStats.getFirstDealerSeat() != null) {
                                firstDealerPlayer = table.getPlayer(gameStats.getFirstDealerSeat());
                            }
                            // The rounds total, the point limits and the game type come from the
                            // table options at click time. Wind, round, deals, riichi and counter
                            // come from the captured stats. The game-type string is upper-cased
                            // with Locale.US before Mahjong.GameType.valueOf.
                            RoundInfoDialogFragment.newInstance(
                                    gameStats.getWind(),
                                    currentDealerPlayer != null ? currentDealerPlayer.getName() : "",
                                    firstDealerPlayer != null ? firstDealerPlayer.getName() : "",
                                    table.getOpt().minPoints,
                                    gameStats.getRoundNumber(),
                                    ((MahjongTableOptions)table.getOpt()).gameTableOptions.getRoundsNumber(),
                                    doraTiles,
                                    gameStats.getDealsCount(),
                                    table.getOpt().maxPoints,
                                    Mahjong.GameType.valueOf(((MahjongTableOptions)table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US)),
                                    gameStats.getRiichi(),
                                    gameStats.getCounter(),
                                    getTable().getMatchStringLong()).show(fm, DIALOG_FRAGMENT_GAME_ROUND_INFO);
                        }
                    });
                }
            }
        });
    }

    /**
     * Places one player's panel on the side the engine chose. On the UI thread it stores the score
     * in the game state, records the seat's side in positions, fills in name, points and avatar,
     * and sets a tap that opens that player's info screen. A seat without a player is skipped and
     * stays out of positions. The side cases also pick a horizontal or rotated layout and place
     * the chat bubbles.
     */
    private void showPanel(final ChangeHudShowPanelsDto changeHudShowPanelsDto) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The score is stored in the game state even when the seat has no player.
                getState().setPointsForSeat(changeHudShowPanelsDto.getSeat(), changeHudShowPanelsDto.getScore());

                // Looked up by server seat. A null result ends the run after the score update.
                final Player player = table.getPlayer(changeHudShowPanelsDto.getSeat());
                if (player != null) {
                    // Recording the side first lets later chat lines, round info and hidePanels
                    // find this seat.
                    positions.put(changeHudShowPanelsDto.getSeat(), changeHudShowPanelsDto.getPosition());
                    switch (changeHudShowPanelsDto.getPosition()) {
                        case UP:
                            playerContainerUp.setVisibility(View.VISIBLE);
                            playerContainerUp.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(SDLActivity.getContext(), ChatPlayerInfoActivity.class);
                                    intent.putExtra("PLAYER_EXTRA", player.getPid());
                                    SDLActivity.getContext().startActivity(intent);
                                }
                            });
                            // Name padding of 6 dp left and 16 dp right replaces the 4 dp left
                            // padding that showDefaultStatePanels gives the placeholder.
                            textViewSeatUpPlayerName.setText(player.getName());
                            textViewSeatUpPlayerName.setPadding(DIPConvertor.dptopx(6), 0, DIPConvertor.dptopx(16), 0);
                            textViewSeatUpPlayerPoints.setText(Integer.toString(changeHudShowPanelsDto.getScore()));
                            setAvatar(imageViewSeatUpPlayerAvatar, player, (ViewGroup) textViewSeatUpPlayerName.getParent(), true);

                            // The ban button shows only when the local user is playing, owns the
                            // table and no game is running. Every other case hides it, so a panel
                            // that gets a new occupant does not keep an old button.
                            if (state.imPlaying() && table.getOwner() == TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer().getPid() && !getState().isGameInProgress()) {
                                buttonSeatUpBan.setVisibility(View.VISIBLE);
                                buttonSeatUpBan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GameActivity.this.onBanButtonClick(v, player);
                                    }
                                });
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonSeatUpBan.getLayoutParams();
                                // With a small avatar the ban button gets an 8 dp top margin,
                                // otherwise none. The bubble below is pushed down 30 dp with an
                                // avatar and 20 dp without.
                                layoutParams.setMargins(0, DIPConvertor.dptopx(player.isHaveAvatar(Player.AvatarSize.SMALL) ? 8 : 0), 0, 0);
                                buttonSeatUpBan.setLayoutParams(layoutParams);
                            } else {
                                buttonSeatUpBan.setVisibility(View.GONE);
                            }
                            RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatUpMessageBubble.getLayoutParams();
                            messageBubbleLayoutParams.setMargins(0, DIPConvertor.dptopx(player.isHaveAvatar(Player.AvatarSize.SMALL) ? 30 : 20), 0, 0);
                            textViewSeatUpMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                            break;
                        case LEFT:
                            playerContainerLeft.setVisibility(View.VISIBLE);
                            playerContainerLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(SDLActivity.getContext(), ChatPlayerInfoActivity.class);
                                    intent.putExtra("PLAYER_EXTRA", player.getPid());
                                    SDLActivity.getContext().startActivity(intent);
                                }
                            });
                            textViewSeatLeftPlayerName.setText(player.getName());
                            textViewSeatLeftPlayerName.setPadding(DIPConvertor.dptopx(6), 0, DIPConvertor.dptopx(16), 0);
                            textViewSeatLeftPlayerPoints.setText(Integer.toString(changeHudShowPanelsDto.getScore()));
                            setAvatar(imageViewSeatLeftPlayerAvatar, player, (ViewGroup) textViewSeatLeftPlayerName.getParent(), false);

                            Player currentPlayerLeft = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
                            if (state.imPlaying() && table.getOwner() == currentPlayerLeft.getPid() && !getState().isGameInProgress()) {
                                buttonSeatLeftBan.setVisibility(View.VISIBLE);
                                buttonSeatLeftBan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GameActivity.this.onBanButtonClick(v, player);
                                    }
                                });
                            } else {
                                buttonSeatLeftBan.setVisibility(View.GONE);
                            }

                            // This condition comes down to: no game in progress and the current
                            // user owns the table. In that case both side panels are laid out
                            // flat. Otherwise both are rotated by 270 degrees. Each placement runs
                            // on the next layout pass, when panel widths are known.
                            if (!state.isGameInProgress() && (state.isGameInProgress() || table.getOwner() == currentPlayerLeft.getPid())) {
                                playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // The scene size is read inside the listener, after
                                        // layout, not when the listener is added.
                                        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

                                        // The listener removes itself first, so one show-panel
                                        // event positions the panel once, even though more layout
                                        // passes follow.
                                        playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        playerContainerLeft.setRotation(0f);

                                        if (leftGameMarkerDto != null) {
                                            // Flat left panel: its right edge is put at the
                                            // marker's x. Example: screen width 2000 px, marker x
                                            // 0.1 and a panel 300 px wide give 200 - 300 = -100.
                                            // That is 0 or less, so the panel is put
                                            // PLAYER_CONTAINER_OFFSET from the left edge instead.
                                            float leftXOffset = sceneWidth * (leftGameMarkerDto.getX()) - playerContainerLeft.getWidth();
                                            if (leftXOffset <= 0) {
                                                leftXOffset = PLAYER_CONTAINER_OFFSET;
                                            }
                                            float leftYOffset = sceneHeight * leftGameMarkerDto.getY();
                                            // A panel with a small avatar is raised by 11 dp above
                                            // the marker's y.
                                            int avatarHeight = player.isHaveAvatar(Player.AvatarSize.SMALL) ? DIPConvertor.dptopx(11) : 0;
                                            playerContainerLeft.setX(leftXOffset);
                                            playerContainerLeft.setY(leftYOffset - avatarHeight);
                                        } else {
                                            playerContainerLeft.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

                                        playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        playerContainerRight.setRotation(0f);

                                        if (rightGameMarkerDto != null) {
                                            // Flat right panel: x is the marker plus the panel
                                            // width. Example: width 2000 px, marker x 0.9 and a
                                            // 300 px panel give 2100. That is 2000 or more, so x
                                            // is clamped to 2000 - 300 - PLAYER_CONTAINER_OFFSET
                                            // and the whole panel stays on screen.
                                            float rightXOffset = sceneWidth * (rightGameMarkerDto.getX()) + playerContainerRight.getWidth();
                                            if (rightXOffset >= sceneWidth) {
                                                rightXOffset = sceneWidth - playerContainerRight.getWidth() - PLAYER_CONTAINER_OFFSET;
                                            }
                                            float rightYOffset = sceneHeight * rightGameMarkerDto.getY();
                                            int avatarHeight = player.isHaveAvatar(Player.AvatarSize.SMALL) ? DIPConvertor.dptopx(11) : 0;
                                            playerContainerRight.setX(rightXOffset);
                                            playerContainerRight.setY(rightYOffset - avatarHeight);
                                        } else {
                                            playerContainerRight.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else {
                                playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

                                        playerContainerLeft.setRotation(270f);

                                        if (leftGameMarkerDto != null) {
                                            playerContainerLeft.setVisibility(View.VISIBLE);

                                            // For a panel rotated about its centre, (width -
                                            // height) / 2 + height is the distance from its
                                            // unrotated left edge to the rotated right edge.
                                            // Example: a 300 × 60 px panel gives 120 + 60 = 180,
                                            // so x = marker × width - 180 puts the rotated right
                                            // edge at the marker.
                                            int containerWidth = (playerContainerLeft.getWidth() - playerContainerLeft.getHeight()) / 2 + playerContainerLeft.getHeight();
                                            float leftXOffset = sceneWidth * (leftGameMarkerDto.getX()) - containerWidth;
                                            if (leftXOffset <= 0) {
                                                // When that x is 0 or less, it becomes -(width / 2 -
                                                // height + gap), with the gap doubled for a small
                                                // avatar. Example: a 300 × 60 px panel without
                                                // avatar gives -(150 - 60 + five dp in pixels).
                                                leftXOffset = -(playerContainerLeft.getWidth() / 2 - playerContainerLeft.getHeight() + (player.isHaveAvatar(Player.AvatarSize.SMALL) ? PLAYER_CONTAINER_OFFSET * 2 : PLAYER_CONTAINER_OFFSET));
                                            }
                                            float leftYOffset = sceneHeight * leftGameMarkerDto.getY();
                                            playerContainerLeft.setX(leftXOffset);
                                            playerContainerLeft.setY(leftYOffset);
                                        } else {
                                            playerContainerLeft.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

                                        playerContainerRight.setRotation(270f);

                                        if (rightGameMarkerDto != null) {
                                            playerContainerRight.setVisibility(View.VISIBLE);
                                            int containerWidth = (playerContainerRight.getWidth() - playerContainerRight.getHeight()) / 2 + playerContainerRight.getHeight();
                                            // The rotated right panel is shifted left of the
                                            // marker by a quarter of containerWidth, using integer
                                            // division (180 gives 45). If the result is at or past
                                            // the right edge, it is clamped to width -
                                            // containerWidth - gap.
                                            float rightXOffset = sceneWidth * (rightGameMarkerDto.getX()) - containerWidth / 4;
                                            if (rightXOffset >= sceneWidth) {
                                                rightXOffset = sceneWidth - containerWidth - PLAYER_CONTAINER_OFFSET;
                                            }
                                            float rightYOffset = sceneHeight * rightGameMarkerDto.getY();
                                            playerContainerRight.setX(rightXOffset);
                                            playerContainerRight.setY(rightYOffset);
                                        } else {
                                            playerContainerRight.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                            // One-shot layout-change listener. On the panel's next layout it picks
                            // backgrounds and positions for both side bubbles, using the same
                            // owner-before-start test as above, and then removes itself.
                            playerContainerLeft.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    if (!state.isGameInProgress() && (state.isGameInProgress() || table.getOwner() == currentPlayerLeft.getPid())) {
                                        // Flat case: both bubbles get upward-pointing backgrounds
                                        // and sit under their panel, at the panel's y plus the
                                        // height of the player view. The side margin is 35 dp with
                                        // an avatar and 31 dp without.
                                        textViewSeatLeftMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_up));
                                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatLeftMessageBubble.setY(playerContainerLeft.getY() + findViewById(R.id.player_west).getHeight());
                                                int marginSpace = player.isHaveAvatar(Player.AvatarSize.SMALL) ? 35 : 31;
                                                RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatLeftMessageBubble.getLayoutParams();
                                                messageBubbleLayoutParams.setMargins(DIPConvertor.dptopx(marginSpace), 0, 0, 0);
                                                textViewSeatLeftMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                        });

                                        textViewSeatRightMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_up_right));
                                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatRightMessageBubble.setY(playerContainerRight.getY() + findViewById(R.id.player_east).getHeight());
                                                int marginSpace = player.isHaveAvatar(Player.AvatarSize.SMALL) ? 35 : 31;
                                                RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatRightMessageBubble.getLayoutParams();
                                                messageBubbleLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_dummy_right);
                                                messageBubbleLayoutParams.setMargins(0, 0, DIPConvertor.dptopx(marginSpace), 0);
                                                textViewSeatRightMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                        });
                                    } else {
                                        // Rotated case: the bubbles get side-pointing backgrounds
                                        // and new wrap-content params, which drop any earlier
                                        // rules and margins. Two chained one-shot layout listeners
                                        // follow: the first aligns the bubble's y with the panel,
                                        // and the second sets the side margin after that pass.
                                        textViewSeatLeftMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_left));
                                        textViewSeatLeftMessageBubble.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                textViewSeatLeftMessageBubble.setY(playerContainerLeft.getY());
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        int marginSpace = player.isHaveAvatar(Player.AvatarSize.SMALL) ? 35 : 24;
                                                        RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatLeftMessageBubble.getLayoutParams();
                                                        messageBubbleLayoutParams.setMargins(DIPConvertor.dptopx(marginSpace), 0, 0, 0);
                                                        textViewSeatLeftMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                                                    }
                                                });
                                            }
                                        });

                                        textViewSeatRightMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_right));
                                        textViewSeatRightMessageBubble.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                textViewSeatRightMessageBubble.setY(playerContainerRight.getY());
                                                textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        int marginSpace = player.isHaveAvatar(Player.AvatarSize.SMALL) ? 31 : 25;
                                                        RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatRightMessageBubble.getLayoutParams();
                                                        // The new params replaced the earlier rules, so the
                                                        // right bubble is anchored left of view_dummy_right
                                                        // again here.
                                                        messageBubbleLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_dummy_right);
                                                        messageBubbleLayoutParams.setMargins(0, 0, DIPConvertor.dptopx(marginSpace), 0);
                                                        textViewSeatRightMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    playerContainerLeft.removeOnLayoutChangeListener(this);
                                }
                            });
                            break;
                        // Mirrors the LEFT case with the two side panels swapped. It also
                        // repositions the left panel and both bubbles, so whichever side event
                        // arrives last sets the layout of both sides.
                        case RIGHT:
                            playerContainerRight.setVisibility(View.VISIBLE);
                            playerContainerRight.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(SDLActivity.getContext(), ChatPlayerInfoActivity.class);
                                    intent.putExtra("PLAYER_EXTRA", player.getPid());
                                    SDLActivity.getContext().startActivity(intent);
                                }
                            });
                            textViewSeatRightPlayerName.setText(player.getName());
                            textViewSeatRightPlayerName.setPadding(DIPConvertor.dptopx(6), 0, DIPConvertor.dptopx(16), 0);
                            textViewSeatRightPlayerPoints.setText(Integer.toString(changeHudShowPanelsDto.getScore()));
                            setAvatar(imageViewSeatRightPlayerAvatar, player, (ViewGroup) textViewSeatRightPlayerName.getParent(), false);

                            Player currentPlayerRight = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
                            if (state.imPlaying() && table.getOwner() == currentPlayerRight.getPid() && !getState().isGameInProgress()) {
                                buttonSeatRightBan.setVisibility(View.VISIBLE);
                                buttonSeatRightBan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GameActivity.this.onBanButtonClick(v, player);
                                    }
                                });
                            } else {
                                buttonSeatRightBan.setVisibility(View.GONE);
                            }

                            // Same condition as in the LEFT case: the owner before the start gets
                            // flat side panels, and every other case gets rotated ones.
                            if (!state.isGameInProgress() && (state.isGameInProgress() || table.getOwner() == currentPlayerRight.getPid())) {
                                playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

                                        playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        playerContainerRight.setRotation(0f);

                                        if (rightGameMarkerDto != null) {
                                            float rightXOffset = sceneWidth * (rightGameMarkerDto.getX()) + playerContainerRight.getWidth();
                                            if (rightXOffset >= sceneWidth) {
                                                rightXOffset = sceneWidth - playerContainerRight.getWidth() - PLAYER_CONTAINER_OFFSET;
                                            }
                                            float rightYOffset = sceneHeight * rightGameMarkerDto.getY();
                                            int avatarHeight = player.isHaveAvatar(Player.AvatarSize.SMALL) ? DIPConvertor.dptopx(11) : 0;
                                            playerContainerRight.setX(rightXOffset);
                                            playerContainerRight.setY(rightYOffset - avatarHeight);
                                        } else {
                                            playerContainerRight.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

                                        playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        playerContainerLeft.setRotation(0f);

                                        if (leftGameMarkerDto != null) {
                                            float leftXOffset = sceneWidth * (leftGameMarkerDto.getX()) - playerContainerLeft.getWidth();
                                            if (leftXOffset <= 0) {
                                                leftXOffset = PLAYER_CONTAINER_OFFSET;
                                            }
                                            float leftYOffset = sceneHeight * leftGameMarkerDto.getY();
                                            int avatarHeight = player.isHaveAvatar(Player.AvatarSize.SMALL) ? DIPConvertor.dptopx(11) : 0;
                                            playerContainerLeft.setX(leftXOffset);
                                            playerContainerLeft.setY(leftYOffset - avatarHeight);
                                        } else {
                                            playerContainerLeft.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else {
                                playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

                                        playerContainerRight.setRotation(270f);

                                        if (rightGameMarkerDto != null) {
                                            playerContainerRight.setVisibility(View.VISIBLE);
                                            int containerWidth = (playerContainerRight.getWidth() - playerContainerRight.getHeight()) / 2 + playerContainerRight.getHeight();
                                            float rightXOffset = sceneWidth * (rightGameMarkerDto.getX()) - containerWidth / 4;
                                            if (rightXOffset >= sceneWidth) {
                                                rightXOffset = sceneWidth - containerWidth - PLAYER_CONTAINER_OFFSET;
                                            }
                                            float rightYOffset = sceneHeight * rightGameMarkerDto.getY();
                                            playerContainerRight.setX(rightXOffset);
                                            playerContainerRight.setY(rightYOffset);
                                        } else {
                                            playerContainerRight.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

                                        playerContainerLeft.setRotation(270f);

                                        if (leftGameMarkerDto != null) {
                                            playerContainerLeft.setVisibility(View.VISIBLE);

                                            int containerWidth = (playerContainerLeft.getWidth() - playerContainerLeft.getHeight()) / 2 + playerContainerLeft.getHeight();
                                            float leftXOffset = sceneWidth * (leftGameMarkerDto.getX()) - containerWidth;
                                            if (leftXOffset <= 0) {
                                                leftXOffset = -(playerContainerLeft.getWidth() / 2 - playerContainerLeft.getHeight() + (player.isHaveAvatar(Player.AvatarSize.SMALL) ? PLAYER_CONTAINER_OFFSET * 2 : PLAYER_CONTAINER_OFFSET));
                                            }
                                            float leftYOffset = sceneHeight * leftGameMarkerDto.getY();
                                            playerContainerLeft.setX(leftXOffset);
                                            playerContainerLeft.setY(leftYOffset);
                                        } else {
                                            playerContainerLeft.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                            playerContainerRight.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    if (!state.isGameInProgress() && (state.isGameInProgress() || table.getOwner() == currentPlayerRight.getPid())) {
                                        textViewSeatRightMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_up_right));
                                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatRightMessageBubble.setY(playerContainerRight.getY() + findViewById(R.id.player_east).getHeight());
                                                int marginSpace = player.isHaveAvatar(Player.AvatarSize.SMALL) ? 35 : 31;
                                                RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatRightMessageBubble.getLayoutParams();
                                                messageBubbleLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_dummy_right);
                                                messageBubbleLayoutParams.setMargins(0, 0, DIPConvertor.dptopx(marginSpace), 0);
                                                textViewSeatRightMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                        });

                                        textViewSeatLeftMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_up));
                                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatLeftMessageBubble.setY(playerContainerLeft.getY() + findViewById(R.id.player_west).getHeight());
                                                int marginSpace = player.isHaveAvatar(Player.AvatarSize.SMALL) ? 35 : 31;
                                                RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatLeftMessageBubble.getLayoutParams();
                                                messageBubbleLayoutParams.setMargins(DIPConvertor.dptopx(marginSpace), 0, 0, 0);
                                                textViewSeatLeftMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                        });
                                    } else {
                                        textViewSeatRightMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_right));
                                        textViewSeatRightMessageBubble.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                textViewSeatRightMessageBubble.setY(playerContainerRight.getY());
                                                textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        int marginSpace = player.isHaveAvatar(Player.AvatarSize.SMALL) ? 31 : 25;
                                                        RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatRightMessageBubble.getLayoutParams();
                                                        messageBubbleLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_dummy_right);
                                                        messageBubbleLayoutParams.setMargins(0, 0, DIPConvertor.dptopx(marginSpace), 0);
                                                        textViewSeatRightMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                                                    }
                                                });
                                            }
                                        });

                                        textViewSeatLeftMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_left));
                                        textViewSeatLeftMessageBubble.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                textViewSeatLeftMessageBubble.setY(playerContainerLeft.getY());
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        int marginSpace = player.isHaveAvatar(Player.AvatarSize.SMALL) ? 35 : 24;
                                                        RelativeLayout.LayoutParams messageBubbleLayoutParams = (RelativeLayout.LayoutParams) textViewSeatLeftMessageBubble.getLayoutParams();
                                                        messageBubbleLayoutParams.setMargins(DIPConvertor.dptopx(marginSpace), 0, 0, 0);
                                                        textViewSeatLeftMessageBubble.setLayoutParams(messageBubbleLayoutParams);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    playerContainerRight.removeOnLayoutChangeListener(this);
                                }
                            });
                            break;
                        // The local player's own panel: no ban button and no rotation. The message
                        // row is anchored to it.
                        case DOWN:
                            playerContainerDown.setVisibility(View.VISIBLE);
                            playerContainerDown.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(SDLActivity.getContext(), ChatPlayerInfoActivity.class);
                                    intent.putExtra("PLAYER_EXTRA", player.getPid());
                                    SDLActivity.getContext().startActivity(intent);
                                }
                            });
                            textViewSeatDownPlayerName.setText(player.getName());
                            // The bottom name keeps its padding from the layout; only the other
                            // sides set padding in code.
                            textViewSeatDownPlayerPoints.setText(Integer.toString(changeHudShowPanelsDto.getScore()));
                            setAvatar(imageViewSeatDownPlayerAvatar, player, (ViewGroup) textViewSeatDownPlayerName.getParent(), false);
                            // Once the game has started, the message row is placed to the right of
                            // the bottom panel and bottom-aligned with it. This listener stays
                            // registered, so it re-applies the position on every later layout pass
                            // of the message row. It replaces the one from an earlier show-panel
                            // event, so only one is registered.
                            containerMessages.getViewTreeObserver().removeOnGlobalLayoutListener(messagesBesidePanelListener);
                            messagesBesidePanelListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Example: a panel at x 100 px that is 400 px wide, with a 15
                                    // px gap, puts the row at x 515, and the row's bottom edge
                                    // lines up with the panel's bottom edge.
                                    if (getState().isGameInProgress()) {
                                        float x = playerContainerDown.getX() + playerContainerDown.getWidth() + PLAYER_CONTAINER_OFFSET;
                                        containerMessages.setX(x);
                                        containerMessages.setY(playerContainerDown.getY() + playerContainerDown.getHeight() - containerMessages.getHeight());
                                    }
                                }
                            };
                            containerMessages.getViewTreeObserver().addOnGlobalLayoutListener(messagesBesidePanelListener);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Shows the player's small avatar only when the player reports having one and the bitmap is
     * not null. The panel background then becomes the half-rounded shape, and the top side uses
     * its own avatar background. A null player or a missing bitmap hides the image and gives the
     * panel a fully rounded background.
     */
    private void setAvatar(@NonNull ImageView imageView, @Nullable Player player, ViewGroup parent, boolean player_north) {
        if (player != null) {
            Bitmap b_small = player.getAvatar(Player.AvatarSize.SMALL);
            if (player.isHaveAvatar(Player.AvatarSize.SMALL) && b_small != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(b_small);
                if (player_north) {
                    imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_north));
                } else {
                    imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                }
                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
            } else {
                imageView.setVisibility(View.GONE);
                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
            }
        } else {
            imageView.setVisibility(View.GONE);
            parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
        }
    }

    /**
     * Shows or hides every side recorded in positions; sides that showPanel never placed are not
     * touched. Hiding covers every recorded side. Showing skips seats that have no player at that
     * moment.
     */
    public void hidePanels(final ChangeHudHideAllDto changeHudHideAllDto) {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each player is looked up again at run time, so a seat emptied since showPanel is
                // skipped when showing.
                for (Map.Entry<Integer, GameSeat> entry : positions.entrySet()) {
                    Player player = table.getPlayer(entry.getKey());
                    if (!changeHudHideAllDto.isHide() && player == null) {
                        // empty seat, nothing to show
                    } else {
                        if (entry.getValue() == GameSeat.LEFT && entry.getKey() != null) {
                            playerContainerLeft.setVisibility(changeHudHideAllDto.isHide() ? View.GONE : View.VISIBLE);
                        }
                        if (entry.getValue() == GameSeat.RIGHT && entry.getKey() != null) {
                            playerContainerRight.setVisibility(changeHudHideAllDto.isHide() ? View.GONE : View.VISIBLE);
                        }
                        if (entry.getValue() == GameSeat.UP && entry.getKey() != null) {
                            playerContainerUp.setVisibility(changeHudHideAllDto.isHide() ? View.GONE : View.VISIBLE);
                        }
                        if (entry.getValue() == GameSeat.DOWN && entry.getKey() != null) {
                            // The bottom panel becomes INVISIBLE rather than GONE. INVISIBLE keeps
                            // its space in the layout, and the message row's RIGHT_OF rule refers
                            // to this panel.
                            playerContainerDown.setVisibility(changeHudHideAllDto.isHide() ? View.INVISIBLE : View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Computes the x position shared by the top and bottom panels. Without both side markers it is
     * 60 dp. On screens narrower than 700 dp it is the left marker's x in pixels, but at least 100
     * dp. On wider screens it adds a tenth of the gap between the markers: width 2000 px, left 0.1
     * and right 0.9 give 200 + 2000 × 0.8 × 0.1 = 360 px.
     */
    private int calculateVerticalPlayersLeftOffset() {
        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        if (leftGameMarkerDto == null || rightGameMarkerDto == null) {
            return DIPConvertor.dptopx(60);
        }
        if (DIPConvertor.pxtodp(sceneWidth) < 700) {
            return Math.max(Math.round(leftGameMarkerDto.getX() * sceneWidth), DIPConvertor.dptopx(100));
        } else {
            float leftOffset = sceneWidth * leftGameMarkerDto.getX() + sceneWidth * (rightGameMarkerDto.getX() - leftGameMarkerDto.getX()) * 0.1f;
            return Math.round(leftOffset);
        }
    }

    /**
     * Resets every side to an empty "waiting for opponent" placeholder: no points, avatar, bubble,
     * ban button, riichi stick or tap action. The scene size is read on the calling thread before
     * posting, and positions are set on the next layout pass from the stored markers. Side
     * placeholders appear only for tables of more than two players, always flat.
     */
    public void showDefaultStatePanels() {
        final int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        final int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                playerContainerUp.setVisibility(View.VISIBLE);
                // Clearing the tap handler stops the placeholder from opening the last occupant's
                // info.
                playerContainerUp.setOnClickListener(null);
                textViewSeatUpPlayerName.setText(R.string.game_overlay_wait_opponent);
                textViewSeatUpPlayerPoints.setText("");
                // A transparent image replaces the last avatar bitmap, and setAvatar with a null
                // player then hides the image view.
                imageViewSeatUpPlayerAvatar.setImageResource(android.R.color.transparent);
                textViewSeatUpMessageBubble.setVisibility(View.GONE);
                buttonSeatUpBan.setVisibility(View.GONE);
                setAvatar(imageViewSeatUpPlayerAvatar, null, (ViewGroup) textViewSeatUpPlayerName.getParent(), true);
                textViewSeatUpPlayerName.setPadding(DIPConvertor.dptopx(4), 0, 0, 0);
                imageViewSeatUpRiichiWand.setVisibility(View.GONE);
                playerContainerUp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        playerContainerUp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (topGameMarkerDto != null) {
                            findViewById(R.id.north_player).setVisibility(View.VISIBLE);
                            // It is the view north_player, not the container, that is moved: to
                            // the shared panel x and 2 dp below the top edge.
                            float topXOffset = calculateVerticalPlayersLeftOffset();
                            float topYOffset = DIPConvertor.dptopx(2);
                            findViewById(R.id.north_player).setX(topXOffset);
                            findViewById(R.id.north_player).setY(topYOffset);
                        } else {
                            findViewById(R.id.north_player).setVisibility(View.GONE);
                        }
                    }
                });


                playerContainerDown.setVisibility(View.VISIBLE);
                playerContainerDown.setOnClickListener(null);
                textViewSeatDownPlayerName.setText(R.string.game_overlay_wait_opponent);
                textViewSeatDownPlayerPoints.setText("");
                imageViewSeatDownPlayerAvatar.setImageResource(android.R.color.transparent);
                textViewSeatDownMessageBubble.setVisibility(View.GONE);
                imageViewSeatDownRiichiWand.setVisibility(View.GONE);
                setAvatar(imageViewSeatDownPlayerAvatar, null, (ViewGroup) textViewSeatDownPlayerName.getParent(), false);

                playerContainerDown.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        playerContainerDown.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Both bottom markers are needed. If the gap between the bottom marker and
                        // the bottom-wall marker is no taller than the panel, the panel's bottom
                        // sits one gap above the bottom marker; otherwise it sits halfway between
                        // the markers. Example: height 1000 px, bottom y 0.9, wall y 0.7 and an 80
                        // px panel give a gap of 200 > 80, so y = 900 - 100 - 80 = 720.
                        if (bottomGameMarkerDto != null && bottomWallGameMarkerDto != null) {
                            playerContainerDown.setVisibility(View.VISIBLE);
                            float offsetX = calculateVerticalPlayersLeftOffset();
                            // The -1 start value is always overwritten inside the block below.
                            float offsetY = -1;
                            if (bottomGameMarkerDto != null) {
                                float slotBottomOffset = bottomGameMarkerDto.getY() * sceneHeight;
                                float slotHandOffset = (bottomGameMarkerDto.getY() * sceneHeight) - (bottomWallGameMarkerDto.getY() * sceneHeight);
                                if (slotHandOffset <= playerContainerDown.getHeight()) {
                                    offsetY = slotBottomOffset - PLAYER_CONTAINER_OFFSET;
                                } else {
                                    offsetY = slotBottomOffset - slotHandOffset / 2f;
                                }
                                offsetY = offsetY - playerContainerDown.getHeight();
                                playerContainerDown.setX(offsetX);
                                playerContainerDown.setY(offsetY);
                            }

                        } else {
                            playerContainerDown.setVisibility(View.GONE);
                        }
                    }
                });

                // Side placeholders are built only when the table options give more than two
                // players; otherwise both side panels are hidden.
                if (getTable() != null && getTable().getOpt() != null && ((MahjongTableOptions) getTable().getOpt()).getPlayersNumber() > 2) {
                    playerContainerLeft.setVisibility(View.VISIBLE);
                    playerContainerLeft.setOnClickListener(null);
                    textViewSeatLeftPlayerName.setText(R.string.game_overlay_wait_opponent);
                    textViewSeatLeftPlayerName.setPadding(DIPConvertor.dptopx(4), 0, 0, 0);
                    textViewSeatLeftPlayerPoints.setText("");
                    imageViewSeatLeftPlayerAvatar.setImageResource(android.R.color.transparent);
                    textViewSeatLeftMessageBubble.setVisibility(View.GONE);
                    buttonSeatLeftBan.setVisibility(View.GONE);
                    setAvatar(imageViewSeatLeftPlayerAvatar, null, (ViewGroup) textViewSeatLeftPlayerName.getParent(), false);
                    playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            playerContainerLeft.setRotation(0f);
                            if (leftGameMarkerDto != null) {
                                playerContainerLeft.setVisibility(View.VISIBLE);
                                float leftXOffset = sceneWidth * (leftGameMarkerDto.getX()) - playerContainerLeft.getWidth();
                                if (leftXOffset <= 0) {
                                    leftXOffset = PLAYER_CONTAINER_OFFSET;
                                }
                                float leftYOffset = sceneHeight * leftGameMarkerDto.getY();
                                playerContainerLeft.setX(leftXOffset);
                                playerContainerLeft.setY(leftYOffset);
                            } else {
                                playerContainerLeft.setVisibility(View.GONE);
                            }
                        }
                    });
                    imageViewSeatLeftRiichiWand.setVisibility(View.GONE);

                    playerContainerRight.setVisibility(View.VISIBLE);
                    playerContainerRight.setOnClickListener(null);
                    textViewSeatRightPlayerName.setText(R.string.game_overlay_wait_opponent);
                    textViewSeatRightPlayerName.setPadding(DIPConvertor.dptopx(4), 0, 0, 0);
                    textViewSeatRightPlayerPoints.setText("");
                    imageViewSeatRightPlayerAvatar.setImageResource(android.R.color.transparent);
                    textViewSeatRightMessageBubble.setVisibility(View.GONE);
                    buttonSeatRightBan.setVisibility(View.GONE);
                    setAvatar(imageViewSeatRightPlayerAvatar, null, (ViewGroup) textViewSeatRightPlayerName.getParent(), false);
                    playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            playerContainerRight.setRotation(0f);
                            if (rightGameMarkerDto != null) {
                                float rightXOffset = sceneWidth * (rightGameMarkerDto.getX()) + playerContainerRight.getWidth();
                                if (rightXOffset >= sceneWidth) {
                                    rightXOffset = sceneWidth - playerContainerRight.getWidth() - PLAYER_CONTAINER_OFFSET;
                                }
                                float rightYOffset = sceneHeight * rightGameMarkerDto.getY();
                                // The right placeholder is raised 11 dp when the east player view
                                // is exactly 31 dp tall.
                                int avatarHeight = findViewById(R.id.player_east).getHeight() == DIPConvertor.dptopx(31) ? DIPConvertor.dptopx(11) : 0;
                                playerContainerRight.setX(rightXOffset);
                                playerContainerRight.setY(rightYOffset - avatarHeight);
                            } else {
                                playerContainerRight.setVisibility(View.GONE);
                            }
                        }
                    });
                    imageViewSeatRightRiichiWand.setVisibility(View.GONE);
                } else {
                    playerContainerLeft.setVisibility(View.GONE);
                    playerContainerRight.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Replaces the status row with the engine's message. The message is first tried as a string
     * resource name, and used as raw text when no such resource exists. Bracketed words become
     * buttons, the rest becomes text views, and an empty message hides the row.
     */
    public void showGameMessage(final String message) {
        String localizedMessage;
        try {
            // LocaleUtil throws Resources.NotFoundException for an unknown name, which is caught
            // here to fall back to the raw text.
            localizedMessage = LocaleUtil.getLocalizedStringByStringIdentifier(GameActivity.this, message);
        } catch (Resources.NotFoundException e) {
            localizedMessage = message;
        }
        final String finalMessage = localizedMessage;
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                containerMessages.removeAllViews();
                // Old views are removed even for an empty message, so the hidden row is also
                // emptied.
                if (TextUtils.isEmpty(finalMessage)) {
                    containerMessages.setVisibility(View.GONE);
                } else {
                    containerMessages.setVisibility(View.VISIBLE);
                }
                // Example: "Your turn [RIICHI] or [PASS]" gives the texts ["Your turn", "or"] and
                // the buttons ["[RIICHI]", "[PASS]"]. A message that starts with a bracket gets an
                // empty first text from split, and removeAll drops it.
                List<String> messagesList = new ArrayList<>(extractMessagesFromGameMessage(finalMessage));
                messagesList.removeAll(Arrays.asList("", null));
                List<String> buttonsList = new ArrayList<>(extractButtonsFromGameMessage(finalMessage));
                int i = 0;
                int j = 0;
                // Walks the message once to keep the original order. At '[' it adds the next
                // button and skips its length; at any other non-space character it adds the next
                // text and skips its length; spaces between pieces are stepped over. In the
                // example k jumps 0→8 (text), 10→17 (RIICHI), 19→20 (or) and 22→27 (PASS).
                for (int k = 0; k < finalMessage.length(); k++) {
                    char currentSymbol = finalMessage.charAt(k);
                    if (currentSymbol == '[') {
                        String currentButton = buttonsList.get(i);
                        k += currentButton.length() - 1;
                        // The brackets are stripped, so "[PASS]" becomes a button whose action is
                        // PASS.
                        containerMessages.addView(createGameMessageButton(currentButton.substring(1, currentButton.length() - 1)));
                        i++;
                    } else if (currentSymbol != ' ' && messagesList.size() > 0) {
                        String currentText = messagesList.get(j);
                        k += currentText.length() - 1;
                        // Text is bottom-aligned while a game is running and centred before it
                        // starts.
                        containerMessages.addView(createGameMessageTextView(currentText, getState().isGameInProgress()));
                        j++;
                    }
                }

            }
        });
    }

    /**
     * Builds a status text view styled by GameStatusText, through both a themed context and the
     * style argument. gravityBottom sets both the layout gravity and the text gravity. The top
     * padding of 10 is in raw pixels.
     */
    private TextView createGameMessageTextView(String text, boolean gravityBottom) {
        TextView textView = new TextView(new ContextThemeWrapper(this, R.style.GameStatusText), null, R.style.GameStatusText);
        textView.setText(text);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravityBottom ? Gravity.BOTTOM : Gravity.CENTER;
        textView.setLayoutParams(layoutParams);
        textView.setGravity(gravityBottom ? Gravity.BOTTOM : Gravity.CENTER);
        textView.setPadding(0, 10, 0, 0);
        return textView;
    }

    /**
     * The title is looked up as action_<name>_riichi on riichi tables and as action_<name>
     * otherwise; if the riichi variant is missing, it falls back to action_<name>. Example: PASS
     * on a riichi table tries action_pass_riichi, then action_pass. The click passes the
     * unlocalized name to onUserClickGameButton.
     */
    private TextView createGameMessageButton(String text) {
        Button btn = new Button(new ContextThemeWrapper(this, R.style.GameOverlayButton), null, R.style.GameOverlayButton);
        String buttonTitle;
        // The game type is read from the table options each time a button is built, so it follows
        // option changes.
        Mahjong.GameType gameType = Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US));
        try {
            buttonTitle = LocaleUtil.getLocalizedStringByStringIdentifier(GameActivity.this, "action_" + text.toLowerCase(Locale.US) + (gameType == Mahjong.GameType.RIICHI_MAHJONG ? "_riichi" : ""));
        } catch (Resources.NotFoundException e) {
            buttonTitle = LocaleUtil.getLocalizedStringByStringIdentifier(GameActivity.this, "action_" + text.toLowerCase(Locale.US));
        }
        btn.setText(buttonTitle);
        btn.setTag(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClickGameButton(text);
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), DIPConvertor.dptopx(4));
        btn.setLayoutParams(layoutParams);

        return btn;
    }

    /**
     * Splits on each bracketed token together with the spaces around it. String.split drops
     * trailing empty strings but keeps a leading one: "[PASS] now" gives ["", "now"].
     * Arrays.asList returns a fixed-size list, which is why the caller copies it before removing
     * items.
     */
    private List<String> extractMessagesFromGameMessage(String message) {
        return Arrays.asList(message.split("\\s*(\\[(.*?)\\])\\s*"));
    }

    /**
     * Collects bracketed tokens in order, brackets included. The lazy match makes "[A] [B]" give
     * two tokens instead of one spanning both. Null or empty input gives an empty list.
     */
    private List<String> extractButtonsFromGameMessage(String message) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(message)) {
            return result;
        }
        Pattern pattern = Pattern.compile("(\\[(.*?)\\])");
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result;
    }

    /**
     * Handles the engine's show-dialog event. Only SELECT_MELD with display set opens a dialog;
     * other types are ignored. A hide event dismisses the meld dialog if it is showing, and a null
     * DTO does nothing. Tile names are copied into a String[][] on the calling thread, one row per
     * variant: two variants of three tiles give a 2 × 3 array.
     */
    private void showGameDialog(final ChangeHudShowDialogDto changeHudShowDialogDto) {
        if (changeHudShowDialogDto != null && changeHudShowDialogDto.isDisplay()) {
            if (changeHudShowDialogDto.getType() == ChangeHudShowDialogDto.DialogType.SELECT_MELD) {
                int i = 0;
                // Rows follow the order of getVariants, so a row's index picks the same VariantDto
                // again when it is clicked.
                final String[][] variants = new String[changeHudShowDialogDto.getVariants().size()][];
                for (VariantDto variantDto : changeHudShowDialogDto.getVariants()) {
                    String[] meld = new String[variantDto.getTiles().size()];
                    for (int j = 0; j < variantDto.getTiles().size(); j++) {
                        meld[j] = variantDto.getTiles().get(j).getTile();
                    }
                    variants[i] = meld;
                    i += 1;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tile style comes from the "tile_set" preference. valueOf throws for
                        // an unknown stored name.
                        HandView.TileStyle style = MahjongPreferencesActivity.getTileStyle(GameActivity.this);

                        // Each variant becomes a meld_item row with a HandView showing that one
                        // meld in the preferred tile style, inside the scrolling container.
                        LayoutInflater optionsInflater = LayoutInflater.from(GameActivity.this);
                        // Each row is inflated with this view as parent but not attached, so it
                        // gets the right layout params before it is added to container_melds.
                        ScrollView view = (ScrollView) optionsInflater.inflate(R.layout.game_dialog_meld_choose, null);
                        int meldIndex = 0;
                        for (String[] meld : variants) {
                            RelativeLayout meldItem = (RelativeLayout) optionsInflater.inflate(R.layout.meld_item, view, false);
                            HandView handView = (HandView) meldItem.findViewById(R.id.hand);
                            handView.setTileStyle(style);
                            handView.setDialog(true);
                            handView.setHand(new String[][]{meld});
                            // The index is copied to a final local so that each row's listeners
                            // send their own variant. The same choice is wired to the hand view,
                            // the radio button and the whole row, and each one dismisses the
                            // dialog after sending.
                            final int meldIndexCopy = meldIndex;
                            handView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VariantDto variantDto = changeHudShowDialogDto.getVariants().get(meldIndexCopy);
                                    onMeldChoosed(variantDto);
                                    if(meldAlertDialog != null) {
                                        meldAlertDialog.dismiss();
                                    }
                                }
                            });
                            RadioButton radioButton = (RadioButton) meldItem.findViewById(R.id.radio_button);
                            radioButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VariantDto variantDto = changeHudShowDialogDto.getVariants().get(meldIndexCopy);
                                    onMeldChoosed(variantDto);
                                    if(meldAlertDialog != null) {
                                        meldAlertDialog.dismiss();
                                    }
                                }
                            });
                            meldItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VariantDto variantDto = changeHudShowDialogDto.getVariants().get(meldIndexCopy);
                                    onMeldChoosed(variantDto);
                                    if(meldAlertDialog != null) {
                                        meldAlertDialog.dismiss();
                                    }
                                }
                            });
                            ((LinearLayout)view.findViewById(R.id.container_melds)).addView(meldItem);
                            // A 1 dp gray divider follows every row, including the last one.
                            View divider = new View(SDLActivity.getContext());
                            divider.setBackgroundColor(SDLActivity.getContext().getResources().getColor(R.color.gray));
                            LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(1));
                            divider.setLayoutParams(dividerLayout);
                            ((LinearLayout)view.findViewById(R.id.container_melds)).addView(divider);
                            meldIndex += 1;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
                        // The title in the DTO is a string resource name and is resolved through
                        // LocaleUtil.
                        builder.setTitle(LocaleUtil.getLocalizedStringByStringIdentifier(GameActivity.this, changeHudShowDialogDto.getTitle()));
                        builder.setView(view);
                        // The reference is kept so that choice clicks and a later hide event can
                        // dismiss this dialog.
                        meldAlertDialog = builder.create();
                        meldAlertDialog.show();
                    }
                });
            }
        } else if (changeHudShowDialogDto != null && !changeHudShowDialogDto.isDisplay()) {
            // Dismissing only when showing lets a hide event arrive before any dialog was opened.
            if(meldAlertDialog != null && meldAlertDialog.isShowing()) {
                meldAlertDialog.dismiss();
            }
        }
    }

    /**
     * Shows a chat line as a bubble beside the sender's panel for 3000 ms. A sender who is not at
     * the table, or whose seat has no recorded side, gets no bubble. Left and right bubbles appear
     * only after the layout pass caused by the new text, so they show at their new size.
     */
    private void showChatMessage(final ChatLine chatLine) {
        Player currentPlayer = table.getPlayerByPid(chatLine.getSenderPid());
        if (currentPlayer != null) {
            // The sender's server seat is turned into a screen side through positions.
            GameSeat gameSeat = positions.get(currentPlayer.getSeat(table));
            if (gameSeat != null) {
                switch (gameSeat) {
                    case UP:
                        textViewSeatUpMessageBubble.setText(chatLine.getText());
                        textViewSeatUpMessageBubble.setVisibility(View.VISIBLE);
                        // The Handler uses the calling thread's looper. After 3000 ms its runnable
                        // clears the text and hides the bubble.
                        Handler upMessageHandler = new Handler();
                        upMessageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textViewSeatUpMessageBubble.setText("");
                                textViewSeatUpMessageBubble.setVisibility(View.GONE);
                            }
                        }, 3000);
                        break;
                    case LEFT:
                        textViewSeatLeftMessageBubble.setText(chatLine.getText());
                        // requestLayout forces a pass for the new text; the one-shot listener
                        // below shows the bubble after that pass and starts the timer.
                        textViewSeatLeftMessageBubble.requestLayout();
                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                textViewSeatLeftMessageBubble.setVisibility(View.VISIBLE);
                                Handler leftMessageHandler = new Handler();
                                leftMessageHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewSeatLeftMessageBubble.setText("");
                                        textViewSeatLeftMessageBubble.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        });
                        break;
                    case RIGHT:
                        textViewSeatRightMessageBubble.setText(chatLine.getText());
                        textViewSeatRightMessageBubble.requestLayout();
                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                textViewSeatRightMessageBubble.setVisibility(View.VISIBLE);
                                Handler rightMessageHandler = new Handler();
                                rightMessageHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewSeatRightMessageBubble.setText("");
                                        textViewSeatRightMessageBubble.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        });
                        break;
                    case DOWN:
                        textViewSeatDownMessageBubble.setText(chatLine.getText());
                        // measure(0, 0) passes UNSPECIFIED specs, which gives the bubble's natural
                        // size for the new text before any layout pass.
                        textViewSeatDownMessageBubble.measure(0, 0);
                        // The bottom bubble sits right above the bottom panel, shifted 30 dp right
                        // when the sender has a small avatar.
                        float yDownOffset = playerContainerDown.getY() - textViewSeatDownMessageBubble.getMeasuredHeight();
                        float xDownOffset = playerContainerDown.getX() + (currentPlayer.isHaveAvatar(Player.AvatarSize.SMALL) ? DIPConvertor.dptopx(30) : 0);
                        textViewSeatDownMessageBubble.setY(yDownOffset);
                        textViewSeatDownMessageBubble.setX(xDownOffset);
                        textViewSeatDownMessageBubble.setVisibility(View.VISIBLE);
                        Handler downMessageHandler = new Handler();
                        downMessageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textViewSeatDownMessageBubble.setText("");
                                textViewSeatDownMessageBubble.setVisibility(View.GONE);
                            }
                        }, 3000);
                        break;
                }


            }
        }
    }

    // Handle Back key page

    @Override
    public void onBackPressed() {
        // Back opens showExitDialog instead of running the default back handling.
        showExitDialog();
    }

    /**
     * Intercepts the menu and back keys on key-down and returns true, which stops further
     * dispatch. All other keys, and the key-up events of these two, go through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    onKeyDown(event.getKeyCode(), event);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Native entry points. initJNI is called once from onCreate, before this activity posts any
     * event.
     */
    public native void initJNI();

    public native void postEventToGame(int type, String params);

    /**
     * When debugLog is set, logs the event name from ServerEvent.fromVal, its number and its
     * payload, then posts the event. Most callers pass true; onLoadGameReceived uses the
     * two-argument form, so its large payload is not logged.
     */
    public void postEventToGame(int type, String params, boolean debugLog) {
        if (debugLog) {
            // For an unknown id the name in the log reads null.
            Log.d("[EventManager] Client -> Game[Urho] Sending event " + ServerEvent.fromVal(type) + "(" + type + "), params=" + params);
        }
        postEventToGame(type, params);
    }

    @Override
    public void onRoundStarted() {
    }

    @Override
    public void onRoundFinished() {

    }

    /**
     * Forwards the game start to the engine with an empty payload.
     */
    @Override
    public void onGameStarted() {
        postEventToGame(ServerEvent.GAME_STARTED.value, "");
    }

    /**
     * Ends a game on the overlay. It clears the first-dealer underlines, pauses the engine, shows
     * the start control again, gives the message row the game background colour and dismisses any
     * delay dialog. It touches views directly, so it has to run on the UI thread.
     */
    @Override
    public void onGameFinished() {
        textViewSeatUpPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        textViewSeatLeftPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        textViewSeatRightPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        textViewSeatDownPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        GamePauseDto gamePauseDto = new GamePauseDto(true);
        // The pause flag goes as Gson JSON of GamePauseDto; true pauses and false resumes, as
        // onOpponentReconnected shows.
        String data = new Gson().toJson(gamePauseDto);
        postEventToGame(ServerEvent.PAUSE.value, data, true);
        // Resends the start state to the engine and, because the flag is true, moves the message
        // row to its centred pre-game layout.
        onStartButtonVisibility(true);
        containerMessages.setBackgroundColor(getResources().getColor(R.color.game_background_color));
        onGameDelayReceived(false);
    }

    @Override
    public void onGameDelayReceived(boolean on) {
        // True shows the delay dialog and false dismisses it. A true call is ignored when the game
        // is known not to be in progress.
        if (on) {
            if (getState() != null && !getState().isGameInProgress()) {
                return;
            }
            FragmentManager fm = getFragmentManager();
            // Each true call creates and shows a new fragment under the same tag and keeps only
            // the newest reference, which is the one a false call dismisses.
            this.gameDelayDialogFragment = GameDelayDialogFragment.newInstance();
            this.gameDelayDialogFragment.show(fm, DIALOG_FRAGMENT_GAME_DELAY);
        } else if(this.gameDelayDialogFragment != null) {
            this.gameDelayDialogFragment.dismiss();
        }
    }

    @Override
    public void onTurnChanged(Color currentColor) {

    }

    @Override
    public void onPhaseChanged() {

    }

    @Override
    public void onScoreChanged() {

    }

    /**
     * Sets the reconnection view's text and pauses the engine. It counts players who are seated,
     * playing and not bots, the local player included. More than two selects the plural text: four
     * humans seated and playing give 4 > 2, so the many-opponents text is used. The pause is sent
     * even when no table is loaded.
     */
    @Override
    public void onOpponentLostConnection() {
        if (table != null) {
            TextView disclaimer = (TextView) reconnectionView.findViewById(R.id.disclaimer);
            List<Player> players = table.getPlayersList();
            int count = 0;
            for (int i = 0; i < players.size(); i++) {
                Player p = players.get(i);
                // A seat of -1 marks a player without a seat, so such players are not counted.
                if ((p.getSeat(table) != -1) && p.isPlaying(table) && !p.isBotPlayer()) {
                    count++;
                }
            }
            if (count > 2) {
                disclaimer.setText(R.string.VARI_RC_OPPCONN_MANY_OPPS);
            } else {
                disclaimer.setText(R.string.VARI_RC_OPPCONN);
            }
        }
        GamePauseDto gamePauseDto = new GamePauseDto(true);
        String data = new Gson().toJson(gamePauseDto);
        postEventToGame(ServerEvent.PAUSE.value, data, true);
    }

    /**
     * Resumes the engine with a pause flag of false, the counterpart of the pause sent when a
     * connection is lost.
     */
    @Override
    public void onOpponentReconnected() {
        GamePauseDto gamePauseDto = new GamePauseDto(false);
        String data = new Gson().toJson(gamePauseDto);
        postEventToGame(ServerEvent.PAUSE.value, data, true);
    }

    @Override
    public void onConnectionProblemsStart() {

    }

    @Override
    public void onConnectionProblemsEnd() {

    }

    @Override
    public void onReject() {
    }

    /**
     * Tells the engine whether to show the start control and whether the local user owns the
     * table. When showing, the message row is laid out again centred on screen.
     */
    @Override
    public void onStartButtonVisibility(boolean visibility) {
        Player currentPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
        NeedStartReceivedDto startReceivedDto = new NeedStartReceivedDto();
        startReceivedDto.setShow(visibility);
        // The owner flag is true when the table owner's id equals the current player's pid.
        startReceivedDto.setOwner(getTable().getOwner() == currentPlayer.getPid());
        String data = new Gson().toJson(startReceivedDto);
        postEventToGame(ServerEvent.NEED_START_RECEIVED.value, data, true);
        if (visibility) {
            GameActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Row width is half the display width minus 72 raw pixels: 1920 px gives 888
                    // px. It has 16 dp side margins and its items are centred.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels/2 - 72, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    layoutParams.setMargins(DIPConvertor.dptopx(16), 0, DIPConvertor.dptopx(16), 0);
                    containerMessages.setLayoutParams(layoutParams);
                    containerMessages.setJustifyContent(JustifyContent.CENTER);
                    containerMessages.requestLayout();
                    // setX and setY elsewhere work through the translation properties. Zeroing
                    // them lets the centring rule take effect. This listener resets the
                    // translation on the next layout pass and then removes itself.
                    containerMessages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            containerMessages.setTranslationX(0);
                            containerMessages.setTranslationY(0);
                            containerMessages.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            });
        }
    }

    /**
     * Server moves reach the engine only while no progress reload is pending; otherwise they are
     * dropped.
     */
    @Override
    public void onMoveReceived(String data) {
        if (!needLoadProgress) {
            postEventToGame(ServerEvent.RECEIVE_MOVE.value, data, true);
        }
    }

    /**
     * Hands the full game progress to the engine without the debug log and sets
     * GameState.IS_NEED_CACHE to true. reloadGameState and HIDE_LOADING set it back to false.
     */
    @Override
    public void onLoadGameReceived(String data) {
        postEventToGame(ServerEvent.GAME_PROGRESS.value, data);
        // This static flag is shared by every GameState and is only changed in the lines shown
        // here.
        GameState.IS_NEED_CACHE = true;
    }

    /**
     * Sends the engine the table's seat list: the ticket-game flag, the maximum player count,
     * whether bots are allowed, and seat and gender for each seated player. Example: players at
     * seats 0 and 2 plus one without a seat give two entries.
     */
    @Override
    public void onPlayersChanged() {
        PlayersChangedDto playersChangedDto = new PlayersChangedDto();
        playersChangedDto.setPay(getTable().isTicketGame());
        playersChangedDto.setMaxPlayers(((MahjongTableOptions) getTable().getOpt()).getPlayersNumber());
        playersChangedDto.setBotsAllowed(((MahjongTableOptions) getTable().getOpt()).gameTableOptions.isAllowBots());
        playersChangedDto.setPlayers(new ArrayList<PlayerChangedDto>());
        if (table != null) {
            List<Player> players = table.getPlayersList();
            for (int i = 0; i < players.size(); i++) {
                Player p = players.get(i);
                // A seat of -1 marks a player who is at the table without a seat; such players are
                // left out.
                if ((p.getSeat(table) != -1)) {
                    PlayerChangedDto playerChangedDto = new PlayerChangedDto();
                    playerChangedDto.setSeat(p.getSeat(table));
                    playerChangedDto.setGender(p.getGender());
                    playersChangedDto.getPlayers().add(playerChangedDto);
                }
            }
            String data = new Gson().toJson(playersChangedDto);
            postEventToGame(ServerEvent.PLAYERS_CHANGED.value, data, true);
        }
    }

    /**
     * Sends game type, time per move, player count, tile count and mode to the engine. The mode is
     * WATCHER when the local user is watching and GAME otherwise. Options of another class are not
     * sent. It always ends with reloadGameState, which is where a pending progress reload is
     * requested.
     */
    @Override
    public void onOptionsChanged() {
        if (table != null && table.getOpt() instanceof MahjongTableOptions) {
            GameTableOptionsDto gameTableOptionsDto = new GameTableOptionsDto();
            gameTableOptionsDto.setTableOptionsDto(new TableOptionsDto());
            gameTableOptionsDto.getTableOptionsDto().setGameType(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType());
            gameTableOptionsDto.getTableOptionsDto().setTimePerMove(table.getOpt().timePerMove);
            gameTableOptionsDto.getTableOptionsDto().setMaxPlayers(((MahjongTableOptions) table.getOpt()).getPlayersNumber());
            gameTableOptionsDto.getTableOptionsDto().setTilesCount(((MahjongTableOptions) table.getOpt()).getGameTilesCount());
            // Watching is checked through the game state, so the mode follows the user's current
            // role at the table.
            gameTableOptionsDto.getTableOptionsDto().setGameMode(!this.getState().imWatching() ? Mahjong.GameMode.GAME : Mahjong.GameMode.WATCHER);
            String data = new Gson().toJson(gameTableOptionsDto);
            postEventToGame(ServerEvent.OPTIONS_CHANGED.value, data, true);
        }
        reloadGameState();
    }

    /**
     * Requests the full game progress at most once per arming. The flag is cleared before sending,
     * so repeated calls before needLoadProgress is set again send nothing more, and incoming moves
     * are forwarded again from here on.
     */
    private void reloadGameState() {
        if (needLoadProgress) {
            needLoadProgress = false;
            GameState.IS_NEED_CACHE = false;
            // The request is for this table's id.
            TCPClientHolder.getTCPClient(currentTcpClient).sendGetGameProgress(table.getTid());
        }
    }

    /**
     * Tells the engine which seat to focus: the local player's seat when playing, seat 0 when
     * watching. Nothing is sent when there is no current player.
     */
    public void onFocusPlayerChanged() {
        Player currentPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
        if (currentPlayer != null) {
            FocusPlayerChangedDto focusPlayerChangedDto = new FocusPlayerChangedDto();
            if (!getState().imWatching()) {
                focusPlayerChangedDto.setSeat(currentPlayer.getSeat(getTable()));
            } else {
                // Watchers have no seat of their own, so seat 0 is used.
                focusPlayerChangedDto.setSeat(0);
            }
            String data = new Gson().toJson(focusPlayerChangedDto);
            postEventToGame(ServerEvent.FOCUS_PLAYER_CHANGED.value, data, true);
        }
    }


    /**
     * Dispatches a status-row button by its action name. INVITE opens the invite chat, RIICHI is
     * sent only after yes in a confirmation dialog, and any other action goes to the engine at
     * once as a ButtonClickedDto.
     */
    public void onUserClickGameButton(final String action) {
        switch (action) {
            case ACTION_INVITE:
                onInviteButtonClick(null);
                break;
            case ACTION_RIICHI:
                // No cancels without sending anything; the engine only learns about the riichi
                // when yes is pressed.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage(R.string.game_declare_riichi_text);
                builder.setNegativeButton(R.string.no, null);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ButtonClickedDto buttonClickedDto = new ButtonClickedDto();
                        buttonClickedDto.setAction(action);
                        String data = new Gson().toJson(buttonClickedDto);
                        postEventToGame(ServerEvent.BUTTONS_CLICKED.value, data, true);
                    }
                });
                builder.create().show();
                break;
            default:
                ButtonClickedDto buttonClickedDto = new ButtonClickedDto();
                buttonClickedDto.setAction(action);
                String data = new Gson().toJson(buttonClickedDto);
                postEventToGame(ServerEvent.BUTTONS_CLICKED.value, data, true);
        }
    }

    /**
     * Sends the chosen variant back to the engine as JSON. A null variant sends nothing.
     */
    private void onMeldChoosed(VariantDto variantDto) {
        if (variantDto != null) {
            String data = new Gson().toJson(variantDto);
            postEventToGame(ServerEvent.MELD_CHOOSED.value, data, true);
        }
    }

    /**
     * Only lines with a sender pid of zero or more count; all others are ignored. The floating
     * bubble shows when the KEY_FLOAT_CHAT_MESSAGES preference is false or unset, and the unread
     * badge goes up either way.
     */
    @Override
    public void onChatMessageReceived(ChatLine chatLine) {
        if (chatLine != null) {
            if (chatLine.getSenderPid() >= 0) {
                SharedPreferences prefMng = PreferenceManager.getDefaultSharedPreferences(this);
                // The preference is read again for each line, so changing it takes effect on the
                // next message.
                if (!prefMng.getBoolean(MahjongPreferencesActivity.KEY_FLOAT_CHAT_MESSAGES, false)) {
                    showChatMessage(chatLine);
                }
                unreadedMessagesCount++;
                updateMessageCountView();
            }
        }
    }

    /**
     * Badge rule: 0 or less hides it, 1 to 98 show the number, and 99 or more show 99. For
     * example, 150 unread shows 99.
     */
    private void updateMessageCountView() {
        if (unreadedMessagesCount <= 0) {
            messageIndicatorView.setText("");
            messageIndicatorView.setVisibility(View.GONE);
        } else if (unreadedMessagesCount >= 99) {
            messageIndicatorView.setText(String.valueOf(99));
            messageIndicatorView.setVisibility(View.VISIBLE);
        } else {
            messageIndicatorView.setText(String.valueOf(unreadedMessagesCount));
            messageIndicatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the tile set and projection from preferences, then the aspect ratio, and a marker
     * recalculation when asked. The tile set defaults to the default tile style's value, and the
     * projection to 3D.
     */
    private void sendGraphicSettings(boolean needRecalculateMarkers) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The tile-set key belongs to the preferences screen, so a change made there reaches the
        // engine the next time this runs.
        String tileset = preferences.getString(MahjongPreferencesActivity.KEY_TILE_SET, MahjongPreferencesActivity.getDefaultTileStyle().val);
        GameSettingsDto gameSettingsDto = new GameSettingsDto();
        gameSettingsDto.setSet(tileset);
        String gameProjection = preferences.getString(PREFERENCE_KEY_GAME_PROJECTION, DEFAULT_GAME_PROJECTION.name());
        if (gameProjection != null) {
            gameSettingsDto.setGameProjection(GameSettingsDto.GameProjection.valueOf(gameProjection));
        }
        String data = new Gson().toJson(gameSettingsDto);
        postEventToGame(ServerEvent.GRAPHIC_SETTINGS.value, data, true);
        sendAspectRatio();
        if (needRecalculateMarkers) {
            sendRecalculateMarkersEvent();
        }
    }

    /**
     * Aspect ratio is display width divided by height. Example: 1920 × 1080 gives about 1.78, and
     * the same display held the other way gives about 0.56.
     */
    private void sendAspectRatio() {

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        // On API 17 and later getRealSize includes the area used by system bars; older versions
        // fall back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
        } else {
            screenSize.y = display.getHeight();
            screenSize.x = display.getWidth();
        }
        // Casting both sides to float avoids integer division, which would give 1 for 1920 / 1080.
        float aspectRatio = (float) screenSize.x / (float) screenSize.y;
        GameAspectDto gameAspectDto = new GameAspectDto(aspectRatio);
        String data = new Gson().toJson(gameAspectDto);
        postEventToGame(ServerEvent.ASPECT_RATIO.value, data, true);
    }

    /**
     * Asks the engine to recompute its screen markers; the event has no payload.
     */
    private void sendRecalculateMarkersEvent() {
        postEventToGame(ServerEvent.RECALC_MARKERS.value, "", true);
    }

    /**
     * Sends sound preferences. Mute is the inverse of the music switch. The sounds for own moves,
     * opponent moves and discards come from preferences with defaults of true, true and false.
     */
    private void sendPreferencesSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean mute = !SoundEngine.getInstance().isMusicOn();
        boolean soundOnYourMove = preferences.getBoolean("soundOnYourMovePref", true);
        boolean soundOnOpponentMove = preferences.getBoolean("soundOnOpponentMovePref", true);
        boolean soundOnDiscard = preferences.getBoolean("soundOnDiscardPref", false);
        ChangePreferencesDto changePreferencesDto = new ChangePreferencesDto();
        changePreferencesDto.setMute(mute);
        changePreferencesDto.setSoundOnMyMove(soundOnYourMove);
        changePreferencesDto.setSoundOnOthersMove(soundOnOpponentMove);
        changePreferencesDto.setDiscardVoice(soundOnDiscard);
        String data = new Gson().toJson(changePreferencesDto);
        postEventToGame(ServerEvent.PREFERENCES.value, data, true);
    }

    /**
     * Sends the strings the engine draws itself, keyed by resource name, plus "lang" from the
     * locale resource. Renaming a key changes the name the engine receives.
     */
    private void sendLocalizedText() {
        Map<String, String> localizableMap = new HashMap<>();
        localizableMap.put("game_state_discard", getString(R.string.game_state_discard));
        localizableMap.put("wind_east_short", getString(R.string.wind_east_short));
        localizableMap.put("wind_west_short", getString(R.string.wind_west_short));
        localizableMap.put("wind_north_short", getString(R.string.wind_north_short));
        localizableMap.put("wind_south_short", getString(R.string.wind_south_short));
        localizableMap.put("wall_tiles_count", getString(R.string.wall_tiles_count));
        localizableMap.put("game_state_waiting_for_player_to_start", getString(R.string.game_state_waiting_for_player_to_start));
        localizableMap.put("game_state_waiting_for_players_to_start", getString(R.string.game_state_waiting_for_players_to_start));

        localizableMap.put("game_state_waiting_no_players", getString(R.string.game_state_waiting_no_players));
        localizableMap.put("game_state_waiting_last_player_or_bots", getString(R.string.game_state_waiting_last_player_or_bots));
        localizableMap.put("game_state_waiting_player_or_bots", getString(R.string.game_state_waiting_player_or_bots));
        localizableMap.put("game_state_waiting_last_player_no_bots", getString(R.string.game_state_waiting_last_player_no_bots));
        localizableMap.put("game_state_waiting_players_no_bots", getString(R.string.game_state_waiting_players_no_bots));

        localizableMap.put("game_state_waiting_for_opponent", getString(R.string.game_state_waiting_for_opponent));
        localizableMap.put("game_state_waiting_for_opponents", getString(R.string.game_state_waiting_for_opponents));
        localizableMap.put("game_hint_zoom", getString(R.string.game_hint_zoom));
        localizableMap.put("game_hint_unzoom", getString(R.string.game_hint_unzoom));
        localizableMap.put("furiten_permanent", getString(R.string.furiten_permanent));
        localizableMap.put("furiten_temporary", getString(R.string.furiten_temporary));
        // "lang" is the one key that is not a resource name; its value comes from the locale
        // string resource.
        localizableMap.put("lang", getString(R.string.locale));
        localizableMap.put("game_hint_dora", getString(R.string.game_hint_dora));
        String data = new Gson().toJson(localizableMap);
        postEventToGame(ServerEvent.LOCALIZABLE.value, data, true);
    }

    /**
     * Numeric event ids passed to the native postEventToGame. The numbers cross into the engine,
     * so changing a value changes which event it sees. Ids 25 to 28 and 31 to 34 have no constant
     * here.
     */
    enum ServerEvent {
        GAME_STARTED(1),
        GAME_FINISHED(2),
        ROUND_STARTED(3),
        ROUND_FINISHED(4),
        TURN_CHANGED(5),
        PHASE_CHANGED(6),
        SCORE_CHANGED(7),
        OPPONENT_LOST_CONNECTION(8),
        OPPONENT_RECONNECTED(9),
        CONNECTION_PROBLEMS_START(10),
        CONNECTION_PROBLEMS_END(11),
        REJECT(12),

        PLAYERS_CHANGED(13),
        OPTIONS_CHANGED(14),
        PLAYERS_SWAP(15),

        BUTTONS_CLICKED(16),
        RECEIVE_MOVE(17),
        FOCUS_PLAYER_CHANGED(18),
        NEED_START_RECEIVED(19),
        GRAPHIC_SETTINGS(20),
        MELD_CHOOSED(21),
        GAME_PROGRESS(22),
        PAUSE(23),
        ASPECT_RATIO(24),

        PREFERENCES(29),
        LOCALIZABLE(30),

        AUTOPASS(35),
        RECALC_MARKERS(36);


        /**
         * Each constant keeps its id in the public final value field, which callers pass to
         * postEventToGame.
         */
        ServerEvent(int value) {
            this.value = value;
        }

        public final int value;

        /**
         * Linear search by id, used only for log text. An unknown id such as 25 returns null.
         */
        public static ServerEvent fromVal(int val) {
            for (int i = 0; i < ServerEvent.values().length; i++) {
                ServerEvent e = ServerEvent.values()[i];
                if (e.value == val) {
                    return e;
                }

            }
            return null;
        }

    }

    /**
     * Returns true, so the base activity treats this screen as needing a logged-in user.
     */
    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    /**
     * Returns 0, so no layout resource id is supplied; onCreate builds the overlay by inflating
     * game_overlay into the SDL content view.
     */
    @Override
    protected int getLayout() {
        return 0;
    }

    @Override
    protected int getMenuColumnsCount() {
        // The in-game menu is laid out in six columns.
        return 6;
    }

    /**
     * Adds the in-game menu entries. The sound entry's icon matches the music state at creation;
     * onMenuItemClick keeps it in sync afterwards.
     */
    @Override
    protected void onCreateMenu() {
        super.onCreateMenu();
        menu.addButton(MENU_OPTIONS, R.string.menu_options, R.drawable.ic_menu_manage);
        menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences);
        menu.addButton(MENU_HELP, R.string.menu_help, R.drawable.ic_menu_help);
        menu.addButton(MENU_RECONNECT, R.string.menu_reconnect, R.drawable.ic_menu_refresh);
        menu.addButton(MENU_CLOSE, R.string.menu_close_table, R.drawable.ic_menu_home);
        // The icon is picked from the current music switch, so reopening the menu shows the right
        // state.
        boolean soundIsOn = SoundEngine.getInstance().isMusicOn();
        menu.addButton(MENU_SOUND, R.string.MB_SOUND, soundIsOn ? R.drawable.img_sound_on : R.drawable.img_sound_off);
        menu.addButton(MENU_RESIGN, R.string.MB_RESIGN, R.drawable.ic_menu_game_resign);
        menu.addButton(MENU_ABORT, R.string.MB_ABORT, R.drawable.ic_menu_game_abort);
        menu.addButton(MENU_CONTACT_US, R.string.menu_contact_us, R.drawable.combined_shape);
    }

    /**
     * Options shows only to a playing user who is alone at the table. Resign and abort show only
     * while a game runs and the user plays. Nothing changes without a table or state, and options
     * keeps its previous visibility when the local player is not found.
     */
    @Override
    protected void onUpdateMenu() {
        super.onUpdateMenu();
        if (table != null) {
            if (state != null) {
                // The local player is looked up by the user's colour in the game state.
                Player me = state.getPlayer(state.getMyColor());

                if (me != null) {
                    // Changing options is offered only while nobody else sits at the table.
                    menu.setVisibility(MENU_OPTIONS, state.imPlaying() && table.imAloneOnTable(me.getPid()));
                }

                menu.setVisibility(MENU_RESIGN, state.isGameInProgress() && state.imPlaying());
                menu.setVisibility(MENU_ABORT, state.isGameInProgress() && state.imPlaying());
            }
        }
    }

    /**
     * Handles the menu entries added in onCreateMenu; any other id is passed to the superclass.
     */
    @Override
    public void onMenuItemClick(int itemId) {
        switch (itemId) {

            // Opens the table editor with the current options. Its result comes back in
            // onActivityResult with request code 0.
            case MENU_OPTIONS:
                Intent intent = new Intent(this, CreateTableActivity.class);
                intent.putExtra("DEFAULT_OPTIONS", table.getOpt());
                startActivityForResult(intent, 0);
                break;

            case MENU_PREFERENCES:
                onPreferencesClicked(null);
                break;

            case MENU_HELP:
                Intent i = new Intent(GameActivity.this, BaseApplication.getInstance().getHelpActivityClass());
                i.putExtra("file:///android_asset/help/{lang}/help.html", true);
                startActivity(i);
                break;

            // Reconnection is started only from here, at the user's request.
            case MENU_RECONNECT:
                Log.d("[GAME ACTIVITY]", "User requested reconnection");
                reconnect();
                break;

            // Same path as the back key.
            case MENU_CLOSE:
                showExitDialog();
                break;

            // Flips the music switch, sets the icon to the new state and resends preferences so
            // the engine's mute flag follows.
            case MENU_SOUND:
                boolean soundIsOn = SoundEngine.getInstance().isMusicOn();
                SoundEngine.getInstance().setIsMusicOn(!soundIsOn);
                menu.getItemById(itemId).setImageRes(soundIsOn ? R.drawable.img_sound_off : R.drawable.img_sound_on);
                sendPreferencesSettings();
                break;

            // Shows the table's long rules text in a dialog that can only be closed with OK.
            case MENU_RULES:
                new AlertDialog.Builder(GameActivity.this).setTitle(R.string.main_menu_rules).
                        setMessage(getTable().getMatchStringLong()).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
                break;


            // The current player is read when the item is clicked and used once the dialog is
            // confirmed. Abort and resign both send a play command for this player and table only
            // after yes.
            case MENU_ABORT:
                Player currentPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();

                android.app.AlertDialog.Builder dialogAbort = new android.app.AlertDialog.Builder(this);
                dialogAbort.setTitle(R.string.PLAY_SELF_ABORT);
                dialogAbort.setNegativeButton(R.string.no, null);
                dialogAbort.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TCPClientHolder.getTCPClient(currentTcpClient).sendPlay(TCPClient.PlayCommand.ABORT, currentPlayer.getPid(), table.getTid());
                    }
                });
                dialogAbort.create().show();

                break;

            case MENU_RESIGN:
                Player me = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();

                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
                dialog.setTitle(R.string.MB_CONFIRM);
                dialog.setMessage(R.string.PLAY_ASK_RESIGN);
                dialog.setNegativeButton(R.string.no, null);
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TCPClientHolder.getTCPClient(currentTcpClient).sendPlay(TCPClient.PlayCommand.RESIGN, me.getPid(), table.getTid());
                    }
                });
                dialog.create().show();

                break;

            // Opens the contact screen.
            case MENU_CONTACT_US:
                Intent intentContactUs = new Intent(GameActivity.this, ContactUsActivity.class);
                startActivity(intentContactUs);
                break;
            // Menu ids handled by the base menu, such as those added by super.onCreateMenu, go to
            // the superclass.
            default:
                super.onMenuItemClick(itemId);
                break;
        }
    }

    /**
     * Opens the application's preferences screen class. Menu code passes null for the view.
     */
    public void onPreferencesClicked(View clickedButton) {
        Class<?> prefActivityClass;
        prefActivityClass = MahjongApplication.getInstance().getPreferencesActivityClass();
        Intent preferencesActivity = new Intent(GameActivity.this, prefActivityClass);
        startActivity(preferencesActivity);
    }

    /**
     * Reloads the table reference first. For an OK result, options found under TABLE_OPTIONS are
     * sent to the server for this table.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        table = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getMyTable();

        // Any result other than OK sends nothing; only the table reference is refreshed.
        if (resultCode == RESULT_OK) {
            TableOptions opts = (TableOptions) data.getSerializableExtra("TABLE_OPTIONS");
            if (opts != null) {
                TCPClientHolder.getTCPClient(currentTcpClient).sendTable(table.getTid(), opts);
            }
        }
    }

    @Override
    protected View getLayoutRootElement() {
        return rootElement;
    }

    @Override
    public void onPlayersSwap() {

    }

    /**
     * The engine asked to start. This sends START for the current player and table, then puts the
     * message row back into the in-game layout beside the bottom panel. The layout listener added
     * here stays registered and repositions the row after every later layout pass.
     */
    @Override
    public void onPlayEventReceived(String data) {
        if (table != null) {
            TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
            DataProvider dataProvider = tcpClient.getDataProvider();
            // START is sent from the calling thread; only the view changes are posted to the UI
            // thread.
            tcpClient.sendPlay(TCPClient.PlayCommand.START, dataProvider.getCurrentPlayer().getPid(), table.getTid());
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same rules as in onCreate, restoring the layout that onStartButtonVisibility
                    // replaced with the centred one.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, playerContainerDown.getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,  R.id.view_dummy);
                    layoutParams.setMargins(DIPConvertor.dptopx(8), 0, 0, DIPConvertor.dptopx(65));
                    containerMessages.setLayoutParams(layoutParams);
                    containerMessages.setJustifyContent(JustifyContent.FLEX_START);
                    containerMessages.setBackgroundResource(0);
                    containerMessages.requestLayout();
                    containerMessages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            float x = playerContainerDown.getX() + playerContainerDown.getWidth() + PLAYER_CONTAINER_OFFSET;
                            containerMessages.setX(x);
                            containerMessages.setY(playerContainerDown.getY() + playerContainerDown.getHeight() - containerMessages.getHeight());
                        }
                    });
                }
            });
        }
    }

    /**
     * Moves made in the engine go to the server as they are, for this table, with 0 as the last
     * argument.
     */
    @Override
    public void onMoveEventReceived(String data) {
        if (table != null) {
            TCPClientHolder.getTCPClient(currentTcpClient).sendMove(data, table.getTid(), 0);
        }
    }

    /**
     * Routes a HUD change by action code; data is the raw JSON, which each branch parses into the
     * DTO it needs. Unknown codes are ignored.
     */
    @Override
    public void onChangeHUDEventReceived(ChangeHudDto changeHudDto, String data) {
        if (changeHudDto != null) {
            // HIDE_LOADING sends, in this order: graphic settings, preferences, texts, options
            // (which also requests any pending progress), a marker recalculation, the focus seat
            // and the player list. Then the state's loadEventsState runs and the cache flag is
            // cleared.
            if (changeHudDto.getAction() == EventManager.HUDAction.HIDE_LOADING.value) {
                sendGraphicSettings(false);
                sendPreferencesSettings();
                sendLocalizedText();
                onOptionsChanged();
                sendRecalculateMarkersEvent();
                onFocusPlayerChanged();
                onPlayersChanged();
                this.getState().loadEventsState();
                // Cleared after loadEventsState, so that call still sees the flag's earlier value.
                GameState.IS_NEED_CACHE = false;
            } else if (changeHudDto.getAction() == EventManager.HUDAction.HIDE_PANELS.value) {
                showDefaultStatePanels();
            } else if (changeHudDto.getAction() == EventManager.HUDAction.HIDE_ALL.value) {
                // The hide flag comes from the payload, so the same action can hide or show the
                // placed panels.
                ChangeHudHideAllDto changeHudHideAllDto = new Gson().fromJson(data, ChangeHudHideAllDto.class);
                hidePanels(changeHudHideAllDto);
            } else if (changeHudDto.getAction() == EventManager.HUDAction.SHOW_PANEL.value) {
                ChangeHudShowPanelsDto changeHudShowPanelsDto = new Gson().fromJson(data, ChangeHudShowPanelsDto.class);
                showPanel(changeHudShowPanelsDto);
            } else if (changeHudDto.getAction() == EventManager.HUDAction.STATUS_MESSAGE.value) {
                ChangeHudShowMessageDto changeHudShowMessageDto = new Gson().fromJson(data, ChangeHudShowMessageDto.class);
                showGameMessage(changeHudShowMessageDto.getMessage());
            } else if (changeHudDto.getAction() == EventManager.HUDAction.SHOW_DIALOG.value) {
                ChangeHudShowDialogDto changeHudShowDialogDto = new Gson().fromJson(data, ChangeHudShowDialogDto.class);
                showGameDialog(changeHudShowDialogDto);
            }
        }
    }

    /**
     * Stores each marker by name. Unknown names are ignored, and markers missing from the event
     * keep their previous value. Panels are then repositioned and the auto-pass button rebuilt.
     */
    @Override
    public void onGameMarkersEventReceived(GameMarkersDto gameMarkersDto) {
        for (GameMarkerDto gameMarkerDto : gameMarkersDto.getGameMarkerDtoList()) {
            // Marker names are matched exactly and case-sensitively.
            switch (gameMarkerDto.getMarker()) {
                case "topPlayer":
                    topGameMarkerDto = gameMarkerDto;
                    break;
                case "leftPlayer":
                    leftGameMarkerDto = gameMarkerDto;
                    break;
                case "rightPlayer":
                    rightGameMarkerDto = gameMarkerDto;
                    break;
                case "bottomPlayer":
                    bottomGameMarkerDto = gameMarkerDto;
                    break;
                case "bottomWall":
                    bottomWallGameMarkerDto = gameMarkerDto;
                    break;
            }
        }
        // Runs right away on the calling thread with the views' current sizes.
        redrawPlayersContainers();
        createAutoPassButton();
    }

    /**
     * Rebuilds the auto-pass button for players, never for watchers. Any previous button is
     * removed by id first, so repeated marker events leave a single button.
     */
    private void createAutoPassButton() {
        if (getState() != null && !getState().imWatching()) {
            RelativeLayout mainView = (RelativeLayout) findViewById(R.id.layout_game_overlay);
            View autoPassTextView = findViewById(R.id.button_auto_pass);
            if (autoPassTextView != null) {
                mainView.removeView(autoPassTextView);
            }
            // Width is the north view's x minus 8 dp; with the 4 dp left margin the button runs
            // from 4 dp to 4 dp short of the top panel.
            int rightWidth = (int) findViewById(R.id.north_player).getX();
            Button button = new AppCompatButton(this, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rightWidth - DIPConvertor.dptopx(8), DIPConvertor.dptopx(32));
            layoutParams.setMargins(DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), 0, 0);
            button.setId(R.id.button_auto_pass);
            button.setLayoutParams(layoutParams);
            button.setBackgroundResource(R.drawable.autopass_button_background);
            button.setTextColor(ContextCompat.getColor(this, R.color.autopass_button_color));
            // Text size is fitted uniformly between 2 and 100 sp in 1 sp steps, so long titles fit
            // the 32 dp height.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 2, 100, 1, TypedValue.COMPLEX_UNIT_SP);
            button.setGravity(Gravity.CENTER);
            showAutoPassText(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The option list is built once from the game type's auto-pass options and
                    // reused after that, so checked states carry over from one opening to the
                    // next.
                    Mahjong.GameType gameType = Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US));
                    if (autopassList == null) {
                        List<Mahjong.AutoPass> autoPassList = Mahjong.AutoPass.getListAutoPassBy(gameType);
                        autopassList = new ArrayList<>();
                        for (Mahjong.AutoPass autoPass : autoPassList) {
                            autopassList.add(new AutoPassAdapter.CheckableAutopass(autoPass));
                        }
                    }
                    FragmentManager fm = getFragmentManager();
                    // The dialog reports back through onAutopassOptionsUpdated.
                    AutoPassDialogFragment.newInstance(gameType, autopassList).show(fm, DIALOG_FRAGMENT_GAME_ROUND_INFO);
                }
            });
            mainView.addView(button);
        }
    }

    /**
     * Label rule: with no list yet the generic pass-options text; with none checked, off; with
     * exactly one checked, that option's own title for the game type; with two or more, custom.
     */
    private void showAutoPassText(Button autoPassTextView) {
        if (autoPassTextView != null) {
            if (autopassList == null) {
                autoPassTextView.setText(R.string.pass_options_button);
            } else {
                // Counts the checked options and keeps the last checked one, which is only used
                // when the count is exactly one.
                byte autoPassCount = 0;
                AutoPassAdapter.CheckableAutopass checkableAutopass = null;
                for (AutoPassAdapter.CheckableAutopass autopass : autopassList) {
                    if (autopass.isChecked()) {
                        autoPassCount++;
                        checkableAutopass = autopass;
                    }
                }
                if (autoPassCount == 0) {
                    autoPassTextView.setText(R.string.pass_off_button);
                } else if (autoPassCount == 1 && checkableAutopass.getAutoPass() != null) {
                    // The title of the one checked option depends on the game type, which is read
                    // from the table options again here.
                    Mahjong.GameType gameType = Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US));
                    autoPassTextView.setText(checkableAutopass.getAutoPass().getButtonTitle(this, gameType));
                } else {
                    autoPassTextView.setText(R.string.pass_custom_button);
                }
            }
        }
    }

    /**
     * Keeps the list from the dialog, relabels the button and sends the converted options to the
     * engine.
     */
    @Override
    public void onAutopassOptionsUpdated(List<AutoPassAdapter.CheckableAutopass> autopassList) {
        this.autopassList = autopassList;
        showAutoPassText((Button) findViewById(R.id.button_auto_pass));

        // Mahjong.AutoPass.convert turns the checked list into the DTO the engine receives.
        AutoPassOptionsDto autoPassOptionsDto = Mahjong.AutoPass.convert(autopassList);
        String data = new Gson().toJson(autoPassOptionsDto);
        postEventToGame(ServerEvent.AUTOPASS.value, data, true);
    }

    /**
     * A reset clears the list, so the label goes back to the generic text and the next opening
     * rebuilds the options.
     */
    @Override
    public void onResetAutopassEventReceived() {
        autopassList = null;
        showAutoPassText((Button) findViewById(R.id.button_auto_pass));
    }

    /**
     * Opens the same round-info dialog as the round-info button, using the last stats from
     * showRoundInfo; onCreate already stores default stats.
     */
    @Override
    public void onShowStatsEventReceived() {
        if (currentGameStatus != null) {
            FragmentManager fm = getFragmentManager();

            Player currentDealerPlayer = null;
            // Dealer names are looked up now, so they reflect the table at the time of the event.
            if (currentGameStatus.getDealerSeat() != null) {
                currentDealerPlayer = table.getPlayer(currentGameStatus.getDealerSeat());
            }
            Player firstDealerPlayer = null;
            if (currentGameStatus.getFirstDealerSeat() != null) {
                firstDealerPlayer = table.getPlayer(currentGameStatus.getFirstDealerSeat());
            }

            RoundInfoDialogFragment.newInstance(
                    currentGameStatus.getWind(),
                    currentDealerPlayer != null ? currentDealerPlayer.getName() : "",
                    firstDealerPlayer != null ? firstDealerPlayer.getName() : "",
                    table.getOpt().minPoints,
                    currentGameStatus.getRoundNumber(),
                    ((MahjongTableOptions) table.getOpt()).gameTableOptions.getRoundsNumber(),
                    doraTiles,
                    currentGameStatus.getDealsCount(),
                    table.getOpt().maxPoints,
                    Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US)),
                    currentGameStatus.getRiichi(),
                    currentGameStatus.getCounter(),
                    getTable().getMatchStringLong()).show(fm, DIALOG_FRAGMENT_GAME_ROUND_INFO);
        }
    }

    /**
     * Repositions panels right after new markers, synchronously, using the current view sizes. Top
     * and bottom follow the same rules as showDefaultStatePanels. For tables of more than two
     * players with both side markers, the side panels are laid out flat or rotated according to
     * the test below.
     */
    private void redrawPlayersContainers() {
        int sceneWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        int sceneHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();

        // Without a top marker the north view is left where it was.
        if (topGameMarkerDto != null) {
            findViewById(R.id.north_player).setVisibility(View.VISIBLE);
            float topXOffset = calculateVerticalPlayersLeftOffset();
            float topYOffset = DIPConvertor.dptopx(2);
            findViewById(R.id.north_player).setX(topXOffset);
            findViewById(R.id.north_player).setY(topYOffset);
        }
        // Same placement as in showDefaultStatePanels; see the worked example there.
        if (bottomGameMarkerDto != null && bottomWallGameMarkerDto != null) {
            playerContainerDown.setVisibility(View.VISIBLE);

            float offsetX = calculateVerticalPlayersLeftOffset();
            float offsetY = -1;
            if (bottomGameMarkerDto != null) {
                float slotBottomOffset = bottomGameMarkerDto.getY() * sceneHeight;
                float slotHandOffset = (bottomGameMarkerDto.getY() * sceneHeight) - (bottomWallGameMarkerDto.getY() * sceneHeight);
                if (slotHandOffset <= playerContainerDown.getHeight()) {
                    offsetY = slotBottomOffset - PLAYER_CONTAINER_OFFSET;
                } else {
                    offsetY = slotBottomOffset - slotHandOffset / 2f;
                }
                offsetY = offsetY - playerContainerDown.getHeight();
                playerContainerDown.setX(offsetX);
                playerContainerDown.setY(offsetY);
                // During a game the message row moves with the bottom panel, matching the listener
                // that showPanel installs.
                if (state.isGameInProgress()) {
                    float x = offsetX + playerContainerDown.getWidth() + PLAYER_CONTAINER_OFFSET;
                    containerMessages.setX(x);
                    containerMessages.setY(playerContainerDown.getY() + playerContainerDown.getHeight() - containerMessages.getHeight());
                }
            }
        }

        if (getTable() != null && getTable().getOpt() != null && ((MahjongTableOptions) getTable().getOpt()).getPlayersNumber() > 2) {
            // Both side markers are needed here; the inner null checks below only ever see
            // non-null markers.
            if (leftGameMarkerDto != null && rightGameMarkerDto != null) {
                playerContainerLeft.setVisibility(View.VISIBLE);
                playerContainerRight.setVisibility(View.VISIBLE);

                Player currentPlayer = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer();
                boolean hasLeftSeat = false;
                // Checks whether positions holds a seat on the left or on the right. A side with
                // no seat also selects the flat layout.
                for (Map.Entry<Integer, GameSeat> entry : positions.entrySet()) {
                    if (entry.getValue() == GameSeat.LEFT && entry.getKey() != null) {
                        hasLeftSeat = true;
                        break;
                    }
                }
                boolean hasRightSeat = false;
                for (Map.Entry<Integer, GameSeat> entry : positions.entrySet()) {
                    if (entry.getValue() == GameSeat.RIGHT && entry.getKey() != null) {
                        hasRightSeat = true;
                        break;
                    }
                }
                // Horizontal panels before the game for the owner or when the side seats are empty, rotated otherwise
                if (!state.isGameInProgress()
                        && (state.isGameInProgress() || table.getOwner() == currentPlayer.getPid() || !hasLeftSeat)
                        && (state.isGameInProgress() || table.getOwner() == currentPlayer.getPid() || !hasRightSeat)) {
                    if (leftGameMarkerDto != null) {
                        float leftXOffset = sceneWidth * (leftGameMarkerDto.getX()) - playerContainerLeft.getWidth();
                        if (leftXOffset <= 0) {
                            leftXOffset = PLAYER_CONTAINER_OFFSET;
                        }
                        float leftYOffset = sceneHeight * leftGameMarkerDto.getY();
                        // When the west player view is exactly 31 dp tall, the panel is raised 11
                        // dp; showPanel makes the same shift based on the avatar flag.
                        int avatarHeight = findViewById(R.id.player_west).getHeight() == DIPConvertor.dptopx(31) ? DIPConvertor.dptopx(11) : 0;
                        playerContainerLeft.setX(leftXOffset);
                        playerContainerLeft.setY(leftYOffset - avatarHeight);
                    } else {
                        playerContainerLeft.setVisibility(View.GONE);
                    }
                    if (rightGameMarkerDto != null) {
                        float rightXOffset = sceneWidth * (rightGameMarkerDto.getX()) + playerContainerRight.getWidth();
                        if (rightXOffset >= sceneWidth) {
                            rightXOffset = sceneWidth - playerContainerRight.getWidth() - PLAYER_CONTAINER_OFFSET;
                        }
                        float rightYOffset = sceneHeight * rightGameMarkerDto.getY();
                        int avatarHeight = findViewById(R.id.player_east).getHeight() == DIPConvertor.dptopx(31) ? DIPConvertor.dptopx(11) : 0;
                        playerContainerRight.setX(rightXOffset);
                        playerContainerRight.setY(rightYOffset - avatarHeight);
                    } else {
                        playerContainerRight.setVisibility(View.GONE);
                    }
                } else {
                    // Rotated placement uses the same arithmetic as in showPanel, but it does not
                    // set the rotation itself.
                    if (leftGameMarkerDto != null) {
                        playerContainerLeft.setVisibility(View.VISIBLE);
                        int containerWidth = (playerContainerLeft.getWidth() - playerContainerLeft.getHeight()) / 2 + playerContainerLeft.getHeight();
                        float leftXOffset = sceneWidth * (leftGameMarkerDto.getX()) - containerWidth;
                        if (leftXOffset <= 0) {
                            leftXOffset = -(playerContainerLeft.getWidth() / 2 - playerContainerLeft.getHeight() + (findViewById(R.id.player_west).getHeight() == DIPConvertor.dptopx(31) ? PLAYER_CONTAINER_OFFSET * 2 : PLAYER_CONTAINER_OFFSET));
                        }
                        float leftYOffset = sceneHeight * (leftGameMarkerDto.getY());
                        playerContainerLeft.setX(leftXOffset);
                        playerContainerLeft.setY(leftYOffset);
                        textViewSeatLeftMessageBubble.setY(leftYOffset);
                    } else {
                        playerContainerLeft.setVisibility(View.GONE);
                    }
                    if (rightGameMarkerDto != null) {
                        playerContainerRight.setVisibility(View.VISIBLE);
                        int containerWidth = (playerContainerRight.getWidth() - playerContainerRight.getHeight()) / 2 + playerContainerRight.getHeight();
                        // The quarter shift uses integer division, as in showPanel.
                        float rightXOffset = sceneWidth * (rightGameMarkerDto.getX()) - containerWidth / 4;
                        if (rightXOffset >= sceneWidth) {
                            rightXOffset = sceneWidth - containerWidth - PLAYER_CONTAINER_OFFSET;
                        }
                        float rightYOffset = sceneHeight * rightGameMarkerDto.getY();
                        playerContainerRight.setX(rightXOffset);
                        playerContainerRight.setY(rightYOffset);
                    } else {
                        playerContainerRight.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Engine stats go straight to the round-info button and become the stored stats.
     */
    @Override
    public void onGameStatsChangedEventReceived(GameStatsDto gameStatsDto) {
        showRoundInfo(gameStatsDto);
    }

    /**
     * A displayed result adds a results fragment on top of the overlay, with the game type filled
     * in from the table options. A hide event removes it by tag. A null DTO is handled like a load
     * error, which also removes it.
     */
    @Override
    public void onGameEndedEventReceived(GameEndDto gameEndDto) {
        if (gameEndDto != null) {
            if (gameEndDto.isDisplay()) {
                // The game type is set on the DTO before the fragment is created, because the
                // fragment is built from this DTO.
                gameEndDto.setGameType(Mahjong.GameType.valueOf(((MahjongTableOptions)table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US)));
                GameResultsFragment gameResultsFragment = GameResultsFragment.newInstance(gameEndDto, currentTcpClient);
                // Uses add rather than replace, so a second displayed result adds another fragment
                // under the same tag.
                getFragmentManager().beginTransaction().add(R.id.layout_game_overlay, gameResultsFragment, FRAGMENT_TAG_GAME_RESULTS).commit();
            } else {
                Fragment gameResultsFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_GAME_RESULTS);
                if (gameResultsFragment != null) {
                    getFragmentManager().beginTransaction().remove(gameResultsFragment).commit();
                }
            }
        } else {
            onErrorLoadResults();
        }
    }

    /**
     * Highlights the side whose turn it is: that side's panel and avatar get the light
     * backgrounds, every other side gets the regular ones, and an unlisted position resets all
     * four. For each side, avatar visibility picks the half-rounded shape with an avatar or the
     * fully rounded one without. A null DTO or position changes nothing.
     */
    @Override
    public void onGameTurnChangedEventReceived(final GameTurnChangedDto gameTurnChangedDto) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameTurnChangedDto != null && gameTurnChangedDto.getPosition() != null) {
                    ViewGroup parent = null;
                    // In each case the matching side is the only one given the _light drawables.
                    switch (gameTurnChangedDto.getPosition()) {
                        case DOWN:
                            parent = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_north));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_light));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player_light));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player_light));
                            }
                            break;
                        case LEFT:
                            parent = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_north));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_light));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player_light));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player_light));
                            }
                            parent = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            break;
                        case UP:
                            parent = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_light_north));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player_light));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player_light));
                            }
                            parent = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            break;
                        case RIGHT:
                            parent = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_north));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_light));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player_light));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player_light));
                            }
                            parent = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            break;
                        default:
                            parent = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            parent = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Keeps the latest dora tiles for the round-info dialog. A null DTO keeps the previous ones.
     */
    @Override
    public void onGameDoraTilesChangedEventReceived(GameDoraChangedDto gameDoraChangedDto) {
        if (gameDoraChangedDto != null) {
            doraTiles = gameDoraChangedDto.getTiles();
        }
    }

    /**
     * Each event lists every side that has declared riichi. All sticks are hidden, then the listed
     * ones are shown, so an empty list clears them and a null list changes nothing.
     */
    @Override
    public void onGameRiichiDeclaredEventReceived(final GameRiichiDeclaredDto gameRiichiDeclaredDto) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRiichiDeclaredDto != null) {
                    // A null positions array skips even the hiding step, so the sticks from the
                    // previous event stay as they were.
                    if (gameRiichiDeclaredDto.getPositions() != null) {
                        imageViewSeatUpRiichiWand.setVisibility(View.GONE);
                        imageViewSeatDownRiichiWand.setVisibility(View.GONE);
                        imageViewSeatLeftRiichiWand.setVisibility(View.GONE);
                        imageViewSeatRightRiichiWand.setVisibility(View.GONE);
                        if (gameRiichiDeclaredDto.getPositions().length > 0) {
                            for (GameSeat gameSeat : gameRiichiDeclaredDto.getPositions()) {
                                if (gameSeat != null) {
                                    switch (gameSeat) {
                                        case DOWN:
                                            imageViewSeatDownRiichiWand.setVisibility(View.VISIBLE);
                                            break;
                                        case LEFT:
                                            imageViewSeatLeftRiichiWand.setVisibility(View.VISIBLE);
                                            break;
                                        case RIGHT:
                                            imageViewSeatRightRiichiWand.setVisibility(View.VISIBLE);
                                            break;
                                        case UP:
                                            imageViewSeatUpRiichiWand.setVisibility(View.VISIBLE);
                                            // The top stick is aligned to the bottom of its row
                                            // when the top avatar is visible, and to the top
                                            // otherwise.
                                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewSeatUpRiichiWand.getLayoutParams();
                                                layoutParams.gravity = Gravity.BOTTOM;
                                                imageViewSeatUpRiichiWand.setLayoutParams(layoutParams);
                                            } else {
                                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewSeatUpRiichiWand.getLayoutParams();
                                                layoutParams.gravity = Gravity.TOP;
                                                imageViewSeatUpRiichiWand.setLayoutParams(layoutParams);
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A phantom bot is removed at once through the data provider's player-left handling, with no
     * dialog. A real player is barred with a BAR table operation only after the warning dialog is
     * confirmed.
     */
    public void onBanButtonClick(View view, Player player) {
        final Player bannedPlayer = player;
        // The seat passed is the bot's seat at this table, and the last argument is true.
        if (bannedPlayer.isPhantomBot()) {
            TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().tablePlayerLeft(table.getTid(), bannedPlayer.getPid(), bannedPlayer.getSeat(table), true);
        } else {
            android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.MB_WARNING);
            dialog.setMessage(R.string.PLAY_ASK_BAR);
            dialog.setNegativeButton(R.string.no, null);
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The player is captured when the ban button is clicked, so the bar goes to
                    // that player even if the panel changes before the dialog is confirmed.
                    if (bannedPlayer != null) {
                        TCPClientHolder.getTCPClient(currentTcpClient).sendTableOp(bannedPlayer.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
                    }
                }
            });
            dialog.create().show();
        }
    }

    /**
     * Opens the chat for this table in players-only mode with the invite button allowed; INVITE
     * status buttons also come here.
     */
    public void onInviteButtonClick(View view) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("intent_extra_table_id", table.getTid());
        intent.putExtra("intent_extra_allow_invites_button", true);
        intent.putExtra("intent_extra_players_only", true);
        startActivity(intent);
    }

    @Override
    public void onContinueGameButtonClicked() {
        // The continue action is sent as a move with a fixed JSON body; the results fragment is
        // then removed if it is still attached.
        TCPClientHolder.getTCPClient(currentTcpClient).sendMove("{\"actionName\":\"CONTINUE\"}", table.getTid(), 0);
        Fragment gameResultsFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_GAME_RESULTS);
        if (gameResultsFragment != null) {
            getFragmentManager().beginTransaction().remove(gameResultsFragment).commit();
        }
    }

    /**
     * The results fragment's menu button opens the same menu as the overlay's menu button.
     */
    @Override
    public void onMenuButtonClicked() {
        showMenu();
    }

    /**
     * Removes the results fragment by tag if present; onGameEndedEventReceived also uses this for
     * a null DTO.
     */
    @Override
    public void onErrorLoadResults() {
        Fragment gameResultsFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_GAME_RESULTS);
        if (gameResultsFragment != null) {
            getFragmentManager().beginTransaction().remove(gameResultsFragment).commit();
        }
    }
}
