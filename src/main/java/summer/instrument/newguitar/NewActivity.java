/*
 * Plays guitar tablature lessons: a song read from a SQLite database becomes six per-string fret
 * lists and a position list, sounded through a SoundPool of per-note MIDI files and drawn as
 * finger markers on the fretboard. A Timer task posts to pHandler on the main thread, which fires
 * a synthetic touch at btnLoad; that listener plays the current step, draws its markers and
 * advances the shared timing index via setTiming. Play first runs a countdown through rtimer and
 * readyGo, and songs picked in the open menu are previewed by itimer and rHandler using itiming.
 * Selections, speed and replay mode persist in SharedPreferences.
 */
package summer.instrument.newguitar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NewActivity extends Activity {
    //AdView
    private AdView adView;
    //Midi file
    public static final int OCTAVE_COUNT = 7;
    /**
     * Twelve note names that, joined with an octave number from 1 to OCTAVE_COUNT, form both the
     * sMap keys and the .mid file names loaded by initSound; for example "gs" and 3 give key "gs3"
     * and file "gs3.mid". The sKeys tables must use the same spelling or sMap lookups in playSong
     * find nothing.
     */
    public static final String[] PITCHES = {"e", "f", "fs", "g", "gs", "a", "as", "b", "c", "cs", "d", "ds"};

    /**
     * Instrument program number read from preferences in initSound, 24 when never saved, and
     * passed with octaveShift to MidiLoader before the note files are loaded.
     */
    private int programNo;
    private int octaveShift;
    //gm program
    public static final String[] GM_PROGRAMS = new String[128];
    public static final int[] GM_ID = new int[128];
    //Sound
    private volatile SoundPool sPool;
    //Map
    private volatile Map<String, Integer> sMap;
    //Database
    DBHelper dbHelper = new DBHelper(this);
    //Tempo
    public static final String[] TEMPO_LIST = {"x 1/3", "x 1/2", "x 1", "x 2"};
    //user preference
    private SharedPreferences pref;
    //Timing
    int    tempo    = 200;
    /**
     * Percentage of the song already passed, computed by setTiming and pushed to the progress bar
     * through mProgressHandler.
     */
    int    progress = 0;
    /**
     * Direction btnLoad moves timing after a step: 1 forward, -1 backward. Play and stop set it to
     * 0, which btnLoad turns into an ordinary forward step, and btnLoad sets it back to 1 when a
     * step is done.
     */
    int    iStep    = 0;
    public String PROGRAM_GROUP;
    private AudioManager mAudioManager;
    /**
     * Refreshed from the music stream volume before each playSong call and passed as both the left
     * and right volume.
     */
    float streamVolume;
    
    /**
     * Genre names compared exactly with the GENRE column; a genre's index here is what genreNo
     * stores, and loadGenre's count array of size 8 assumes these eight entries in this order.
     */
    public String[] sGenre = { "Classic", "Semi Classic", "Fingerstyle", "Jazz", "Pop", "OST", "Etude", "Pieces" };
    /**
     * Filled by loadMusic from the selected row; MUSIC_NAME has the form "subject - composer", the
     * same label loadMusicList builds, so the saved name can re-check the matching list row.
     */
    public String MUSIC_NAME = "";
    public int MUSIC_UNIT = 0;
    public int MUSIC_TEMPO = 0;
    public int MUSIC_TUNE = 0;
    public int MUSIC_LENG = 0;
    
    /**
     * Rows of the genre list, each "name [count]", rebuilt by loadGenre.
     */
    ArrayList<String> musicGenre;
    /**
     * Music ids of the browsed genre, kept index-aligned with musicList so a clicked row position
     * maps straight to the id that loadMusic queries.
     */
    ArrayList<String> musicId;
    ArrayList<String> musicList;
    /**
     * Instrument group names in the order shown in the group list; a clicked position indexes this
     * list.
     */
    ArrayList<String> programGroup;
    /**
     * programList and programNoList are filled together by loadInstrument, so the same index gives
     * a program's name and its number.
     */
    ArrayList<String> programList; 
    ArrayList<Integer> programNoList;
    
    /**
     * Current saved selection, reread from preferences after each commit so these fields match the
     * stored values; MY_SPEED is kept between 1 and 4.
     */
    int MY_GENRE;
    int MY_MUSIC;
    String MY_SUBJECT;
    int MY_UNIT;
    int MY_TEMPO;
    int MY_TUNE;
    int MY_LENGTH;
    int MY_SPEED;
    
    /**
     * Group being browsed in the instrument panel; it becomes MY_GROUP only when an instrument in
     * it is picked.
     */
    String TEMP_GROUP;
    String MY_GROUP;
    String MY_PROGRAM;
    String MY_LANG;
    
    /**
     * Genre being browsed in the music panel, which can differ from MY_GENRE until a song is
     * picked.
     */
    int TEMP_GENRE;
    /**
     * Lowest fret of the six marker columns: columns 1 to 6 stand for frets iPos to iPos+5. It
     * changes only when a step's iFret value is above zero.
     */
    int iPos    = 1;
    /**
     * Index of the next step for main playback; itiming is a separate cursor used by the menu
     * preview, so the preview never moves the main position.
     */
    int timing  = 0;
    int itiming = 0;
    /**
     * Selection snapshot taken when the menu opens (cur*) and the picks made inside it (new*); on
     * Back they are compared to decide whether playback must be reset.
     */
    int curPos    = 0;
    int newPos    = -1;
    int curGenre  = 0;
    int newGenre  = -1;

    /**
     * One list per string, one value per step. Zero or more is a fret number, 0 meaning open; -1
     * and -2 are marker steps that btnLoad passes over when stepping by hand, -2 also muting.
     * playSong sounds nothing for a negative value.
     */
    ArrayList<Integer> iSong1;
    ArrayList<Integer> iSong2;
    ArrayList<Integer> iSong3;
    ArrayList<Integer> iSong4;
    ArrayList<Integer> iSong5;
    ArrayList<Integer> iSong6;
    /**
     * Position value per step from the POSITION column, or 0 for every step when the song has
     * none; only values above zero move iPos.
     */
    ArrayList<Integer> iFret;

    /**
     * Row k, for k from 1 to 6, maps a fret on string k to a note key, with the fret as index, so
     * each row covers frets 0 to 19. For example string 1 at fret 3 gives sKeys[1][3] = "g6".
     * setTune replaces rows 5 and 6 for the other tunings.
     */
    private String[][] sKeys = { { "cx" }, { "e6", "f6", "fs6", "g6", "gs6", "a6", "as6", "b6", "c6", "cs6", "d6", "ds6", "e7", "f7", "fs7", "g7", "gs7", "a7", "as7", "b7" },
                                           { "b5", "c5", "cs5", "d5", "ds5", "e6", "f6", "fs6", "g6", "gs6", "a6", "as6", "b6", "c6", "cs6", "d6", "ds6", "e7", "f7", "fs7" },
                                           { "g5", "gs5", "a5", "as5", "b5", "c5", "cs5", "d5", "ds5", "e6", "f6", "fs6", "g6", "gs6", "a6", "as6", "b6", "c6", "cs6", "d6" },
                                           { "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5", "c5", "cs5", "d5", "ds5", "e6", "f6", "fs6", "g6", "gs6", "a6" },
                                           { "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5", "c5", "cs5", "d5", "ds5", "e6" },
                                           { "e4", "f4", "fs4", "g4", "gs4", "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5" } };
    //Control
    Animation ani = null;
    /**
     * Playback state: 0 stopped, 1 running with the step timer scheduled, 2 paused. btnPlay,
     * btnStop, the menu tabs and the Back key all branch on it.
     */
    int      iState = 0;
    /**
     * Id of the latest stream started by playSong; muteSound stops it and the five ids below it.
     */
    int      iStreamId;
    /**
     * A single ACTION_DOWN event reused to trigger other views' touch listeners through
     * dispatchTouchEvent; those listeners act on ACTION_DOWN only, so the one event is enough for
     * every synthetic press.
     */
    MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
    /**
     * Set by the first Back press outside the menu and cleared by mHandler two seconds later; a
     * second Back while it is set finishes the activity.
     */
    private boolean mFlag   = false;
    /**
     * True once the countdown has finished and playback has begun; btnStop clears it.
     */
    private boolean mStart  = false;
    /**
     * True while the overlay menu is shown; the tab listeners ignore touches otherwise, and
     * loadMusic starts a preview only when it is set.
     */
    private boolean mMenu   = false;
    /**
     * When set, reaching the end restarts from step 0 instead of stopping; saved under replayMode.
     */
    private boolean mReplay = false;
    /**
     * Marks a step started by rewind or forward, so btnLoad passes over marker steps; it is
     * cleared after each played step.
     */
    private boolean mStep   = false;
    /**
     * Countdown counter; 4 means no countdown is running, and readyGo lowers it each tick until -1
     * starts play.
     */
    private int     iReady  = 4;
    /**
     * Three independent timers for main playback, the countdown and the menu preview. Each is
     * cancelled and replaced by a new Timer rather than reused, because a cancelled Timer cannot
     * schedule further tasks.
     */
    private Timer timer;
    private Timer rtimer;
    private Timer itimer;
    private Handler mHandler;
    //Menu items
    MenuItem menuItem;
    Menu menu;
    Toast  toast;
    //Activity ref
    ImageView readySign;
    ImageView menuTab;
    LinearLayout menuBtn;
    ImageView menu_1;
    ImageView menu_2;
    ImageView menu_3;
    LinearLayout tabscore;
    TableLayout musicPanel;
    TableLayout instPanel;
    TableLayout aboutPanel;
    ListView genre;
    ListView music;
    ListView instgroup;
    ListView instrument;
    //Button
    Button btnLoad;
    ImageView btnPlay;
    ImageView btnStop;
    ImageView btnRepl;
    ImageView btnSpeed;
    ImageView btnRwd;
    ImageView btnFwd;
    //Fingerboard
    ImageView fingerboard;
    /**
     * Finger markers named by string then column: column 0 holds the open-string or out-of-range
     * marker, columns 1 to 6 the frets iPos to iPos+5.
     */
    ImageView finger10;
    ImageView finger20;
    ImageView finger30;
    ImageView finger40;
    ImageView finger50;
    ImageView finger60;
    ImageView finger11;
    ImageView finger21;
    ImageView finger31;
    ImageView finger41;
    ImageView finger51;
    ImageView finger61;
    ImageView finger12;
    ImageView finger22;
    ImageView finger32;
    ImageView finger42;
    ImageView finger52;
    ImageView finger62;
    ImageView finger13;
    ImageView finger23;
    ImageView finger33;
    ImageView finger43;
    ImageView finger53;
    ImageView finger63;
    ImageView finger14;
    ImageView finger24;
    ImageView finger34;
    ImageView finger44;
    ImageView finger54;
    ImageView finger64;
    ImageView finger15;
    ImageView finger25;
    ImageView finger35;
    ImageView finger45;
    ImageView finger55;
    ImageView finger65;
    ImageView finger16;
    ImageView finger26;
    ImageView finger36;
    ImageView finger46;
    ImageView finger56;
    ImageView finger66;
    ImageView str1;
    ImageView str2;
    ImageView str3;
    ImageView str4;
    ImageView str5;
    ImageView str6;
    /**
     * Labels over the six columns showing fret numbers iPos to iPos+5; pHandler updates them and
     * btnStop resets them to 1 through 6.
     */
    TextView pos1;
    TextView pos2;
    TextView pos3;
    TextView pos4;
    TextView pos5;
    TextView pos6;
    //Tag
    TextView btnSubject;
    TextView btnSource;
    TextView ratio;
    //Progressbar
    ProgressBar mProgressBar;
    Dialog progressDialog;
    //Adapter
    ArrayAdapter<String> adapter;

    int b1, b2, b3, b4, b5, b6;
    int f1, f2, f3, f4, f5, f6;
    int t1, t2, t3, t4, t5, t6;
    int fret1, fret2, fret3, fret4, fret5, fret6;
    
    //Version check
    String sUrl = "http://blog.example/notes/1";
    /**
     * Line searched for in the fetched page; the version number is taken from the line that
     * follows it.
     */
    String sAppName = "New Guitar Free";
    /**
     * Installed version code and the fetched one; only a fetched value greater than the installed
     * one triggers the update prompt.
     */
    int iAppVersion, iMktVersion;
    CheckThread mThread;
    /**
     * Runs on the main thread once CheckThread ends, whether or not the fetch worked. An empty or
     * null result becomes "1", so a failed fetch prompts only when the installed code is 0.
     */
    Handler     mAfterDown = new Handler() {
        @Override public void handleMessage(Message msg) {
            String sMktVersion = mThread.mResult;
            if (sMktVersion == null || "".equals(sMktVersion)) {
                sMktVersion = "1";
            }
            iMktVersion = Integer.parseInt(sMktVersion);

            if (iMktVersion > iAppVersion) {
                String alert = "This software is recently updated.\nPlease update from Google Play.";
                mFlag = true;
                alertMsg(alert);
            }
        }
    };

    /**
     * Background fetch of a text page over HTTP; the found value is left in mResult and completion
     * is reported by an empty message to mAfterDown.
     */
    class CheckThread extends Thread {
        String mAddr;
        String mApp;
        String mResult;
        
        /**
         * mResult starts empty, so a failed request or a page without the name line leaves "" for
         * the handler.
         */
        CheckThread(String addr, String app) {
            mAddr   = addr;
            mApp    = app;
            mResult = "";
        }

        @Override public void run() {
            try {
                URL               url;
                HttpURLConnection conn;
                BufferedReader    br;
 
                url  = new URL(mAddr);
                conn = (HttpURLConnection)url.openConnection();

                if (conn != null) {
                    // Ten-second connect limit, and caching off so a stored copy of the page is
                    // not read.
                    conn.setConnectTimeout(10000);
                    conn.setUseCaches(false);

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        // Set when the name line is seen; it is tested before the name match on
                        // the next pass, so the line after the name, not the name itself, is
                        // taken.
                        Boolean bVersion = false;
                        
                        // The version number is the line right after the app name
                        while(true) {
                            String line = br.readLine();
                            
                            if (bVersion == true) {
                                mResult = line;
                                break;
                            }
                            if (mApp.equals(line)) {
                                bVersion = true;
                            }
                            // End of stream. If the name is the last line, the next read returns
                            // null and mResult becomes null, which the handler treats like an
                            // empty result.
                            if (line == null) {
                                break;
                            }
                        }
                        br.close();
                    }
                    conn.disconnect();
                }
            } catch (Exception e) { }
            
            // Sent on every path, including a failed connection or an exception swallowed above,
            // so the handler runs exactly once per check.
            mAfterDown.sendEmptyMessage(0);
        }
    }
    
    /**
     * Builds the screen, restores saved choices, wires every control and loads the saved song.
     * copyDB must run before the first database read, which happens in loadGenre below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        //Add AdView
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
        
        //Check application version
        try {
            // On a failed package lookup the version code stays 0.
            PackageManager pm = getPackageManager();
            PackageInfo    pi = pm.getPackageInfo(getPackageName(), 0);
            iAppVersion       = pi.versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        sUrl = "http://m.blog.example/notes/1";
        mThread = new CheckThread(sUrl, sAppName);
        // The check runs in parallel with the rest of startup; its result arrives later through
        // mAfterDown.
        mThread.start();
        
        timer  = new Timer();
        rtimer = new Timer();
        itimer = new Timer();
        
        // Private preferences holding the song, instrument, speed, replay and language choices.
        pref = getSharedPreferences("summer.instrument.newguitar", MODE_PRIVATE);
        
        // Makes the hardware volume keys adjust the music stream that the SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Placeholder pool with six streams; initSound replaces it once the note files are loaded.
        sPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        //Activity ref
        readySign  = (ImageView) findViewById(R.id.readySign);
        menuTab    = (ImageView) findViewById(R.id.menuTab);
        menuBtn    = (LinearLayout) findViewById(R.id.menuBtn);
        menu_1     = (ImageView) findViewById(R.id.menu_1);
        menu_2     = (ImageView) findViewById(R.id.menu_2);
        menu_3     = (ImageView) findViewById(R.id.menu_3);
        tabscore   = (LinearLayout) findViewById(R.id.tabscore);
        musicPanel = (TableLayout) findViewById(R.id.musicPanel);
        instPanel  = (TableLayout) findViewById(R.id.instPanel);
        aboutPanel = (TableLayout) findViewById(R.id.aboutPanel);
        genre      = (ListView) findViewById(R.id.genre);
        music      = (ListView) findViewById(R.id.music);
        instgroup  = (ListView) findViewById(R.id.instgroup);
        instrument = (ListView) findViewById(R.id.instrument);
        btnLoad    = (Button) findViewById(R.id.btnLoad);
        btnPlay    = (ImageView) findViewById(R.id.btnPlay);
        btnStop    = (ImageView) findViewById(R.id.btnStop);
        btnRepl    = (ImageView) findViewById(R.id.btnRepl);
        btnRwd     = (ImageView) findViewById(R.id.btnRwd);
        btnFwd     = (ImageView) findViewById(R.id.btnFwd);
        fingerboard = (ImageView) findViewById(R.id.fingerboard);
        finger10   = (ImageView) findViewById(R.id.finger10);
        finger20   = (ImageView) findViewById(R.id.finger20);
        finger30   = (ImageView) findViewById(R.id.finger30);
        finger40   = (ImageView) findViewById(R.id.finger40);
        finger50   = (ImageView) findViewById(R.id.finger50);
        finger60   = (ImageView) findViewById(R.id.finger60);
        finger11   = (ImageView) findViewById(R.id.finger11);
        finger21   = (ImageView) findViewById(R.id.finger21);
        finger31   = (ImageView) findViewById(R.id.finger31);
        finger41   = (ImageView) findViewById(R.id.finger41);
        finger51   = (ImageView) findViewById(R.id.finger51);
        finger61   = (ImageView) findViewById(R.id.finger61);
        finger12   = (ImageView) findViewById(R.id.finger12);
        finger22   = (ImageView) findViewById(R.id.finger22);
        finger32   = (ImageView) findViewById(R.id.finger32);
        finger42   = (ImageView) findViewById(R.id.finger42);
        finger52   = (ImageView) findViewById(R.id.finger52);
        finger62   = (ImageView) findViewById(R.id.finger62);
        finger13   = (ImageView) findViewById(R.id.finger13);
        finger23   = (ImageView) findViewById(R.id.finger23);
        finger33   = (ImageView) findViewById(R.id.finger33);
        finger43   = (ImageView) findViewById(R.id.finger43);
        finger53   = (ImageView) findViewById(R.id.finger53);
        finger63   = (ImageView) findViewById(R.id.finger63);
        finger14   = (ImageView) findViewById(R.id.finger14);
        finger24   = (ImageView) findViewById(R.id.finger24);
        finger34   = (ImageView) findViewById(R.id.finger34);
        finger44   = (ImageView) findViewById(R.id.finger44);
        finger54   = (ImageView) findViewById(R.id.finger54);
        finger64   = (ImageView) findViewById(R.id.finger64);
        finger15   = (ImageView) findViewById(R.id.finger15);
        finger25   = (ImageView) findViewById(R.id.finger25);
        finger35   = (ImageView) findViewById(R.id.finger35);
        finger45   = (ImageView) findViewById(R.id.finger45);
        finger55   = (ImageView) findViewById(R.id.finger55);
        finger65   = (ImageView) findViewById(R.id.finger65);
        finger16   = (ImageView) findViewById(R.id.finger16);
        finger26   = (ImageView) findViewById(R.id.finger26);
        finger36   = (ImageView) findViewById(R.id.finger36);
        finger46   = (ImageView) findViewById(R.id.finger46);
        finger56   = (ImageView) findViewById(R.id.finger56);
        finger66   = (ImageView) findViewById(R.id.finger66);
        str1        = (ImageView) findViewById(R.id.str1);
        str2        = (ImageView) findViewById(R.id.str2);
        str3        = (ImageView) findViewById(R.id.str3);
        str4        = (ImageView) findViewById(R.id.str4);
        str5        = (ImageView) findViewById(R.id.str5);
        str6        = (ImageView) findViewById(R.id.str6);
        pos1       = (TextView) findViewById(R.id.pos1);
        pos2       = (TextView) findViewById(R.id.pos2);
        pos3       = (TextView) findViewById(R.id.pos3);
        pos4       = (TextView) findViewById(R.id.pos4);
        pos5       = (TextView) findViewById(R.id.pos5);
        pos6       = (TextView) findViewById(R.id.pos6);
        btnSubject = (TextView) findViewById(R.id.btnSubject);
        // Opens the menu on the music tab. mMenu must be set before the synthetic touch reaches
        // menu_1, whose listener ignores touches while the menu is closed. newGenre and newPos are
        // set equal to the snapshot so closing the menu without a pick does not reset playback.
        btnSubject.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mMenu = true;
                    menuTab.setImageResource(R.drawable.menu);
                    menuTab.setVisibility(View.VISIBLE);
                    menuBtn.setVisibility(View.VISIBLE);
                    musicPanel.setVisibility(View.INVISIBLE);
                    instPanel.setVisibility(View.INVISIBLE);
                    aboutPanel.setVisibility(View.INVISIBLE);
                    menu_1.dispatchTouchEvent(downEvent);
                    curGenre = TEMP_GENRE;
                    curPos = MY_MUSIC;
                    newGenre = curGenre;
                    newPos = curPos;
                }
                return true;
            }
        });
        btnSource = (TextView) findViewById(R.id.btnSource);
        // Same as the subject label, but opens the instrument tab through menu_2.
        btnSource.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mMenu = true;
                    menuTab.setImageResource(R.drawable.menu);
                    menuTab.setVisibility(View.VISIBLE);
                    menuBtn.setVisibility(View.VISIBLE);
                    musicPanel.setVisibility(View.INVISIBLE);
                    instPanel.setVisibility(View.INVISIBLE);
                    aboutPanel.setVisibility(View.INVISIBLE);
                    menu_2.dispatchTouchEvent(downEvent);
                    curGenre = TEMP_GENRE;
                    curPos = MY_MUSIC;
                    newGenre = curGenre;
                    newPos = curPos;
                }
                return true;
            }
        });
        btnSpeed   = (ImageView) findViewById(R.id.btnSpeed);
        ratio      = (TextView) findViewById(R.id.ratio);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        
        //user configuration
        TEMP_GENRE = pref.getInt("genreNo", 0);
        // TEMP_GENRE and MY_GENRE both start from the saved genre. The MUSIC_* fields still hold
        // their initial values here, so those are the defaults when nothing has been saved.
        MY_GENRE = pref.getInt("genreNo", 0);
        MY_MUSIC = pref.getInt("musicNo", 0);
        MY_SUBJECT = pref.getString("musicName", MUSIC_NAME);
        MY_UNIT = pref.getInt("musicUnit", MUSIC_UNIT);
        MY_TEMPO = pref.getInt("musicTempo", MUSIC_TEMPO);
        MY_TUNE = pref.getInt("musicTune", MUSIC_TUNE);
        MY_LENGTH = pref.getInt("musicLength", MUSIC_LENG);
        TEMP_GROUP = pref.getString("programGroup", "Guitar");
        MY_GROUP = pref.getString("programGroup", "Guitar");
        MY_PROGRAM = pref.getString("programName", "Acoustic Nylon Guitar");
        MY_SPEED = pref.getInt("speed", 3);
        MY_LANG = pref.getString("myLang", "ko");
        
        btnSubject.setText(MY_SUBJECT);
        btnSource.setText(MY_PROGRAM);
        // Applies the saved tuning to rows 5 and 6 of sKeys and to the fretboard image before any
        // note can play.
        setTune(MY_TUNE);
        
        // Keeps MY_SPEED in range: 0 becomes 1 and anything above the four TEMPO_LIST entries
        // becomes 4.
        if (MY_SPEED == 0)   MY_SPEED = 1;
        if (MY_SPEED > TEMPO_LIST.length) MY_SPEED = TEMPO_LIST.length;
        
        // tempo is the Timer period in milliseconds between steps; speeds 1 to 4 multiply the song
        // tempo by 3, 2, 1 and 1/2. For MY_TEMPO 300 that gives 900, 600, 300 and 150 ms, and
        // integer division rounds down, so 301 at speed 4 gives 150.
        if      (MY_SPEED == 1) { btnSpeed.setImageResource(R.drawable.speed1); tempo = MY_TEMPO * 3; }
        else if (MY_SPEED == 2) { btnSpeed.setImageResource(R.drawable.speed2); tempo = MY_TEMPO * 2; }
        else if (MY_SPEED == 3) { btnSpeed.setImageResource(R.drawable.speed3); tempo = MY_TEMPO;     }
        else                    { btnSpeed.setImageResource(R.drawable.speed4); tempo = MY_TEMPO / 2; }
        
        mReplay = pref.getBoolean("replayMode", false);
        if(mReplay) btnRepl.setImageResource(R.drawable.btn_replay);
        else btnRepl.setImageResource(R.drawable.btn_replay1);
        
        //array
        iSong1   = new ArrayList<Integer>();
        // Step lists start empty and are filled by loadMusic at the end of onCreate.
        iSong2   = new ArrayList<Integer>();
        iSong3   = new ArrayList<Integer>();
        iSong4   = new ArrayList<Integer>();
        iSong5   = new ArrayList<Integer>();
        iSong6   = new ArrayList<Integer>();
        iFret    = new ArrayList<Integer>();
        musicGenre = new ArrayList<String>();
        musicId    = new ArrayList<String>();
        musicList  = new ArrayList<String>();
        programGroup    = new ArrayList<String>();
        programList     = new ArrayList<String>();
        programNoList   = new ArrayList<Integer>();
        
        // Initial snapshot taken from the saved selection.
        curGenre = MY_GENRE;
        curPos = MY_MUSIC;
        
        // Picking a genre only lists its songs; running playback is stopped through a synthetic
        // touch on stop, and any preview is ended. newGenre records the pick for the check on
        // Back.
        genre.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(AdapterView parent, final View view, int position, long id) {
                newGenre = position;
                TEMP_GENRE = position;
                loadMusicList(sGenre[TEMP_GENRE]);
                if (mStart) btnStop.dispatchTouchEvent(downEvent);
                preStop();
            }
        });
        
        // Picking a song loads and saves it. Because the menu is open, loadMusic then starts a
        // preview through prePlay, and itiming is cleared so the preview begins at step 0.
        music.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(AdapterView parent, final View view, int position, long id) {
                newGenre = TEMP_GENRE;
                newPos = position;
                loadMusic(newPos);
                itiming = 0;
            }
        });
        
        // Browsing a group lists its instruments without saving anything; the group is committed
        // only when one of its instruments is picked.
        instgroup.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(AdapterView parent, final View view, int position, long id) {
                TEMP_GROUP = programGroup.get(position);
                loadInstrument(TEMP_GROUP);
            }
        });
        
        // Commits the group, name and program number of the picked row, then rebuilds every note
        // sample for that program through initSound.
        instrument.setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(AdapterView parent, final View view, int position, long id) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("programGroup", TEMP_GROUP);
                editor.putString("programName", programList.get(position));
                editor.putInt("programNo", programNoList.get(position));
                editor.commit();
                MY_GROUP = pref.getString("programGroup", "Guitar");
                MY_PROGRAM = pref.getString("programName", "Acoustic Nylon Guitar");
                btnSource.setText(MY_PROGRAM);
                initSound();
            }
        });
        
        // Music tab: shows the music panel, rebuilds the genre counts and the song list of the
        // saved genre, and pauses running playback. Touches are ignored unless the menu is open.
        menu_1.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mMenu) {
                    menuTab.setImageResource(R.drawable.menu1);
                    musicPanel.setVisibility(View.VISIBLE);
                    instPanel.setVisibility(View.INVISIBLE);
                    aboutPanel.setVisibility(View.INVISIBLE);

                    loadGenre();
                    TEMP_GENRE = MY_GENRE;
                    loadMusicList(sGenre[MY_GENRE]);
                    
                    if(mStart) setPause();
                }
                return true;
            }
        });

        // Instrument tab: lists the groups and the instruments of the saved group, and pauses
        // running playback.
        menu_2.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mMenu) {
                    menuTab.setImageResource(R.drawable.menu2);
                    musicPanel.setVisibility(View.INVISIBLE);
                    instPanel.setVisibility(View.VISIBLE);
                    aboutPanel.setVisibility(View.INVISIBLE);

                    loadGroup();
                    loadInstrument(MY_GROUP);

                    if(mStart) setPause();
                }
                return true;
            }
        });
        
        menu_3.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mMenu) {
                    menuTab.setImageResource(R.drawable.menu3);
                    musicPanel.setVisibility(View.INVISIBLE);
                    instPanel.setVisibility(View.INVISIBLE);
                    aboutPanel.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        

        
        btnSpeed.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) showSpeed();
                return true;
            }
        });
        
        // Core step routine, triggered by the user, by pHandler on each timer tick, and by rewind
        // and forward. It keeps timing inside the song, passes over marker steps when stepping by
        // hand, plays the current step, draws its finger markers and then moves timing by iStep.
        btnLoad.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Past the end, timing is pulled back to the last step; for MY_LENGTH 50 and
                    // timing 50 it becomes 49. A forward step there clears mStep so no further
                    // skipping happens, and the forward arrow is hidden.
                    if (timing >= MY_LENGTH) {
                        timing = MY_LENGTH - 1;
                        if (iStep > 0) mStep = false;
                        btnRwd.setVisibility(View.VISIBLE);
                        btnFwd.setVisibility(View.INVISIBLE);
                    } else {
                        btnRwd.setVisibility(View.VISIBLE);
                        btnFwd.setVisibility(View.VISIBLE);
                    }
                    
                    // Manual-step handling. After an ordinary step iStep is already 1 but mStep is
                    // false, so these branches do nothing on timer ticks.
                    if (iStep != 0) {
                        // Rewinding at or before step 0 stops playback instead of moving further
                        // back.
                        if (mStep && iStep < 0 && timing <= 0) {
                            btnStop.dispatchTouchEvent(downEvent);
                            return true;
                        } else if (   mStep 
                                   && iSong1.get(timing) == -1
                                   && iSong2.get(timing) == -1
                                   && iSong3.get(timing) == -1
                                   && iSong4.get(timing) == -1
                                   && iSong5.get(timing) == -1
                                   && iSong6.get(timing) == -1) {
                            // A step with -1 on all six strings is passed over: timing moves in
                            // the same direction and the routine re-runs itself, once per skipped
                            // step, until it reaches a step it can play.
                            setTiming(iStep);
                            btnLoad.dispatchTouchEvent(downEvent);
                            return true;
                        } else if (   mStep 
                                   && iSong1.get(timing) == -2
                                   && iSong2.get(timing) == -2
                                   && iSong3.get(timing) == -2
                                   && iSong4.get(timing) == -2
                                   && iSong5.get(timing) == -2
                                   && iSong6.get(timing) == -2) {
                            // A step with -2 on all strings silences the running notes and is
                            // passed over in the same way.
                            muteSound();
                            setTiming(iStep);
                            btnLoad.dispatchTouchEvent(downEvent);
                            return true;
                        } else if (   mStep 
                                   && (iSong1.get(timing) == -2
                                      || iSong2.get(timing) == -2
                                      || iSong3.get(timing) == -2
                                      || iSong4.get(timing) == -2
                                      || iSong5.get(timing) == -2
                                      || iSong6.get(timing) == -2)) {
                            // A step with -2 on any string is handled the same, so its other
                            // strings are not sounded while stepping by hand.
                            muteSound();
                            setTiming(iStep);
                            btnLoad.dispatchTouchEvent(downEvent);
                            return true;
                        }
                    } else {
                        // Play and stop leave iStep at 0; here it becomes an ordinary forward
                        // step.
                        iStep = 1;
                    }
                    
                    // Old markers are cleared only when this step has at least one note, so the
                    // previous markers stay up over rest steps.
                    if (   iSong1.get(timing) >= 0
                        || iSong2.get(timing) >= 0
                        || iSong3.get(timing) >= 0
                        || iSong4.get(timing) >= 0
                        || iSong5.get(timing) >= 0
                        || iSong6.get(timing) >= 0) hideFingers();
                    
                    // A position above zero moves the column window before markers are drawn; 0
                    // keeps the previous window.
                    if (iFret.get(timing) > 0) {
                        iPos = iFret.get(timing);
                    }
                    
                    playSong(timing);
                    
                    // For each string, fret 0 shows the pick image in column 0, and a fret from
                    // iPos to iPos+5 lights column fret-iPos+1; any other fret shows column 0 with
                    // the finger image. With iPos 5, fret 7 lights finger13 and fret 12 lights
                    // finger10. Column 0's image is set each time because it switches between the
                    // two drawables.
                    if (iSong1.get(timing) >= 0) {
                        if(iSong1.get(timing) == 0) {
                            finger10.setVisibility(View.VISIBLE);
                            finger10.setImageResource(R.drawable.pick0);
                        } else {
                            if      (iSong1.get(timing) == iPos)     finger11.setVisibility(View.VISIBLE);
                            else if (iSong1.get(timing) == iPos + 1) finger12.setVisibility(View.VISIBLE);
                            else if (iSong1.get(timing) == iPos + 2) finger13.setVisibility(View.VISIBLE);
                            else if (iSong1.get(timing) == iPos + 3) finger14.setVisibility(View.VISIBLE);
                            else if (iSong1.get(timing) == iPos + 4) finger15.setVisibility(View.VISIBLE);
                            else if (iSong1.get(timing) == iPos + 5) finger16.setVisibility(View.VISIBLE);
                            else { finger10.setVisibility(View.VISIBLE); finger10.setImageResource(R.drawable.finger_1); }
                        }
                    }
                    if (iSong2.get(timing) >= 0) {
                        if(iSong2.get(timing) == 0) {
                            finger20.setVisibility(View.VISIBLE);
                            finger20.setImageResource(R.drawable.pick0);
                        } else {
                            if      (iSong2.get(timing) == iPos)     finger21.setVisibility(View.VISIBLE);
                            else if (iSong2.get(timing) == iPos + 1) finger22.setVisibility(View.VISIBLE);
                            else if (iSong2.get(timing) == iPos + 2) finger23.setVisibility(View.VISIBLE);
                            else if (iSong2.get(timing) == iPos + 3) finger24.setVisibility(View.VISIBLE);
                            else if (iSong2.get(timing) == iPos + 4) finger25.setVisibility(View.VISIBLE);
                            else if (iSong2.get(timing) == iPos + 5) finger26.setVisibility(View.VISIBLE);
                            else { finger20.setVisibility(View.VISIBLE); finger20.setImageResource(R.drawable.finger_1); }
                        }
                    }
                    if (iSong3.get(timing) >= 0) {
                        if(iSong3.get(timing) == 0) {
                            finger30.setVisibility(View.VISIBLE);
                            finger30.setImageResource(R.drawable.pick0);
                        } else {
                            if      (iSong3.get(timing) == iPos)     finger31.setVisibility(View.VISIBLE);
                            else if (iSong3.get(timing) == iPos + 1) finger32.setVisibility(View.VISIBLE);
                            else if (iSong3.get(timing) == iPos + 2) finger33.setVisibility(View.VISIBLE);
                            else if (iSong3.get(timing) == iPos + 3) finger34.setVisibility(View.VISIBLE);
                            else if (iSong3.get(timing) == iPos + 4) finger35.setVisibility(View.VISIBLE);
                            else if (iSong3.get(timing) == iPos + 5) finger36.setVisibility(View.VISIBLE);
                            else { finger30.setVisibility(View.VISIBLE); finger30.setImageResource(R.drawable.finger_1); }
                        }
                    }
                    if (iSong4.get(timing) >= 0) {
                        if(iSong4.get(timing) == 0) {
                            finger40.setVisibility(View.VISIBLE);
                            finger40.setImageResource(R.drawable.pick0);
                        } else {
                            if      (iSong4.get(timing) == iPos)     finger41.setVisibility(View.VISIBLE);
                            else if (iSong4.get(timing) == iPos + 1) finger42.setVisibility(View.VISIBLE);
                            else if (iSong4.get(timing) == iPos + 2) finger43.setVisibility(View.VISIBLE);
                            else if (iSong4.get(timing) == iPos + 3) finger44.setVisibility(View.VISIBLE);
                            else if (iSong4.get(timing) == iPos + 4) finger45.setVisibility(View.VISIBLE);
                            else if (iSong4.get(timing) == iPos + 5) finger46.setVisibility(View.VISIBLE);
                            else { finger40.setVisibility(View.VISIBLE); finger40.setImageResource(R.drawable.finger_1); }
                        }
                    }
                    if (iSong5.get(timing) >= 0) {
                        if(iSong5.get(timing) == 0) {
                            finger50.setVisibility(View.VISIBLE);
                            finger50.setImageResource(R.drawable.pick0);
                        } else {
                            if      (iSong5.get(timing) == iPos)     finger51.setVisibility(View.VISIBLE);
                            else if (iSong5.get(timing) == iPos + 1) finger52.setVisibility(View.VISIBLE);
                            else if (iSong5.get(timing) == iPos + 2) finger53.setVisibility(View.VISIBLE);
                            else if (iSong5.get(timing) == iPos + 3) finger54.setVisibility(View.VISIBLE);
                            else if (iSong5.get(timing) == iPos + 4) finger55.setVisibility(View.VISIBLE);
                            else if (iSong5.get(timing) == iPos + 5) finger56.setVisibility(View.VISIBLE);
                            else { finger50.setVisibility(View.VISIBLE); finger50.setImageResource(R.drawable.finger_1); }
                        }
                    }
                    if (iSong6.get(timing) >= 0) {
                        if(iSong6.get(timing) == 0) {
                            finger60.setVisibility(View.VISIBLE);
                            finger60.setImageResource(R.drawable.pick0);
                        } else {
                            if      (iSong6.get(timing) == iPos)     finger61.setVisibility(View.VISIBLE);
                            else if (iSong6.get(timing) == iPos + 1) finger62.setVisibility(View.VISIBLE);
                            else if (iSong6.get(timing) == iPos + 2) finger63.setVisibility(View.VISIBLE);
                            else if (iSong6.get(timing) == iPos + 3) finger64.setVisibility(View.VISIBLE);
                            else if (iSong6.get(timing) == iPos + 4) finger65.setVisibility(View.VISIBLE);
                            else if (iSong6.get(timing) == iPos + 5) finger66.setVisibility(View.VISIBLE);
                            else { finger60.setVisibility(View.VISIBLE); finger60.setImageResource(R.drawable.finger_1); }
                        }
                    }
                    
                    // Timing moves only after the step is drawn, so afterwards it names the next
                    // step in the current direction. Clearing mStep keeps later timer ticks from
                    // being treated as manual steps.
                    setTiming(iStep);
                    mStep = false;
                    iStep = 1;
                }
                return true;
            }
        });
        
        // Play, pause and resume. From a stopped, not yet started state it starts the countdown,
        // and readyGo later touches this button again with mStart set, so the else branch starts
        // the step timer. Running (1) pauses; paused (2) resumes at the current tempo. Touches are
        // ignored when no song is loaded.
        btnPlay.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && MY_SUBJECT != null && !"".equals(MY_SUBJECT)) {
                    iStep = 0;
                    if ((iState == 0 || iState == 2)) {
                        if(iState == 0 && !mStart) {
                            // iReady is 4 only when no countdown is running, so repeated presses
                            // during the countdown do not start a second one.
                            if (iReady == 4) {
                                if (rtimer != null) { rtimer.cancel(); rtimer.purge(); rtimer = null; }
                                rtimer = new Timer();
                                rtimer.schedule(new CountDown(), 0, 500);
                            }
                        } else {
                            // A new Timer replaces the old one; its first tick fires at once and
                            // later ticks every tempo ms.
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                            timer = new Timer();
                            timer.schedule(new MyTimer(), 0, tempo);
                            iState = 1;
                            btnPlay.setImageResource(R.drawable.btn_pause);
                        }
                    } else if (iState == 1) {
                        // Pausing cancels the timer but keeps timing, so resuming continues from
                        // the same step.
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        iState = 2;
                        btnPlay.setImageResource(R.drawable.btn_resume);
                    }
                }
                return true;
            }
        });
        
        // Returns playback to the start: cancels the step and countdown timers and resets labels,
        // cursor, countdown counter, arrows, markers, sound and progress. It does nothing while
        // stopped, which includes the countdown phase, because iState stays 0 then.
        btnStop.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (MY_SUBJECT != null && !"".equals(MY_SUBJECT) && iState != 0) {
                        iStep = 0;
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        if (rtimer != null) { rtimer.cancel(); rtimer.purge(); rtimer = null; }
                        btnPlay.setImageResource(R.drawable.btn_play); 
                        pos1.setText("1");
                        pos2.setText("2");
                        pos3.setText("3");
                        pos4.setText("4");
                        pos5.setText("5");
                        pos6.setText("6");
                        timing = 0;
                        iState = 0;
                        ratio.setText("");
                        readySign.setVisibility(View.INVISIBLE);
                        mStart = false;
                        iReady = 4;
                        str1.setVisibility(View.INVISIBLE);
                        str2.setVisibility(View.INVISIBLE);
                        str3.setVisibility(View.INVISIBLE);
                        str4.setVisibility(View.INVISIBLE);
                        str5.setVisibility(View.INVISIBLE);
                        str6.setVisibility(View.INVISIBLE);
                        btnRwd.setVisibility(View.INVISIBLE);
                        btnFwd.setVisibility(View.VISIBLE);
                        muteSound();
                        mProgressBar.setProgress(0);
                        ratio.setText("0%");
                    }
                }
                return true;
            }
        });
        
        // Toggles replay mode and saves it at once; ignored when no song is loaded.
        btnRepl.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && MY_SUBJECT != null && !"".equals(MY_SUBJECT)) {
                    if(mReplay) {
                        mReplay = false;
                        btnRepl.setImageResource(R.drawable.btn_replay1);
                    } else {
                        mReplay = true;
                        btnRepl.setImageResource(R.drawable.btn_replay);
                    }
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("replayMode", mReplay);
                    editor.commit();
                }
                return true;
            }
        });
        
        // Rewind: puts the player in the paused state and runs one manual step with iStep -1.
        // btnLoad plays the step at timing and then moves back, passing over marker steps
        // backwards.
        btnRwd.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iState = 2;
                    iStep = -1;
                    mStep = true;
                    btnPlay.setImageResource(R.drawable.btn_resume);
                    btnLoad.dispatchTouchEvent(downEvent);
                }
                return true;
            }
        });
        
        // Forward: same as rewind but with iStep 1.
        btnFwd.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iState = 2;        
                    iStep = 1;
                    mStep = true;
                    btnPlay.setImageResource(R.drawable.btn_resume);
                    btnLoad.dispatchTouchEvent(downEvent);
                }
                return true;
            }
        });
        
        // Receives the delayed message sent by the first Back press and clears mFlag, ending the
        // double-press window.
        mHandler = new Handler() {
            @Override public void handleMessage(Message msg) {
                if (msg.what == 0) mFlag = false;
            }
        };

        // Resets both cursors and applies the tuning before the song is loaded.
        setSubject();
        // Starts building the note samples in the background while the lists below are filled.
        initSound();
        
        // Puts the database file in place before the load calls below read it.
        copyDB(getBaseContext());
        
        loadGenre();
        loadMusicList(sGenre[MY_GENRE]);
        loadGroup();
        loadInstrument(MY_GROUP);
        
        // loadMusicList may already have moved curPos to the row matching the saved name; a saved
        // index past the end of the list falls back to the first song.
        if (curPos >= musicId.size()) curPos = 0;
        loadMusic(curPos);
    }
    
    /**
     * Builds a fresh sample set on a worker thread behind a progress dialog, then swaps it in. The
     * new map and pool are filled completely before the shared fields change, and the old pool is
     * released just before the swap.
     */
    private void initSound() {
        String msg = "Loading the instrument sound..";
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(msg);
        
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                // sound setup
                Map<String, Integer> tmpMap = new HashMap<String, Integer>();
                // Six streams, one per string, so a full six-note step can sound at once.
                SoundPool tmpPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

                try {
                    // Program 24 and octave shift 0 are used when nothing was saved; MidiLoader
                    // writes the note files from these values. An IOException is only printed, and
                    // the loading loop below still runs.
                    programNo = pref.getInt("programNo", 24);
                    octaveShift = pref.getInt("octaveShift", 0);

                    MidiLoader midiFileCreator = new MidiLoader(NewActivity.this);
                    midiFileCreator.createMidiFiles(programNo, octaveShift);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Note files are looked up in the app-private directory returned by getDir.
                String sPath = getDir("", MODE_PRIVATE).getAbsolutePath();

                // Seven octaves times twelve pitches gives 84 entries; for example octave 4 and
                // "cs" give key "cs4" from file "cs4.mid". SoundPool.load returns a sample id at
                // once and decodes the file asynchronously.
                for (int i = 1; i <= OCTAVE_COUNT; i++) {
                    for (int j = 0; j < PITCHES.length; j++) {
                        String soundPath = sPath + File.separator + PITCHES[j] + i + ".mid";
                        tmpMap.put(PITCHES[j] + i, tmpPool.load(soundPath, 1));
                    }
                }

                // sPool and sMap are volatile so the main thread sees the pool and map written by
                // this worker.
                if (NewActivity.this.sPool != null) NewActivity.this.sPool.release();
                NewActivity.this.sMap = tmpMap;
                NewActivity.this.sPool = tmpPool;

                progress.dismiss();
            }
        });

        // The dialog is shown before the worker starts, so the worker's dismiss comes after it.
        progress.show();
        thread.start();
    }
    
    /**
     * Pauses without moving timing, used when a menu tab opens during playback; pressing play
     * resumes from the same step.
     */
    private void setPause() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        iState = 2;
        btnPlay.setImageResource(R.drawable.btn_resume);
    }
    
    /**
     * Deletes the database file and copies the bundled asset over it on every call, creating the
     * folder first when missing; an IOException is only logged.
     */
    public void copyDB(Context ctx) {
        AssetManager manager = ctx.getAssets();
        String folderPath = "/data/data/summer.instrument.newguitar/databases";
        String filePath   = "/data/data/summer.instrument.newguitar/databases/NewGuitar.db";
        File folder = new File(folderPath);
        if(!folder.exists()) { folder.mkdirs(); Log.v("NewGuitar", "folder not exist! Created folder : "+folder.getName()); }
        File file = new File(filePath);
        file.delete();
        
        try {
            InputStream  is  = manager.open("db/NewGuitar.db");
            BufferedInputStream bis = new BufferedInputStream(is);

            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // Copies in 1 KB chunks until read returns -1, writing only the bytes actually read.
            int read = -1; byte[] buffer = new byte[1024];
            while ((read = bis.read(buffer, 0, 1024)) != -1) { bos.write(buffer, 0, read); }
            bos.flush(); bos.close(); fos.close(); bis.close(); is.close();
        } catch (IOException e) {
            Log.e("ErrorMessage : ", e.getMessage());
        }
    }
    
    /**
     * Timer tasks run on timer threads, so each hands its work to the main thread: CountDown
     * through readyGo's post, MyTimer through pHandler and TempPlay through rHandler.
     */
    private class CountDown extends TimerTask {
        @Override public void run() { readyGo(); }
    }
    
    private class MyTimer extends TimerTask {
        /**
         * The message code carries the current timing, but pHandler reads the timing field
         * directly.
         */
        @Override public void run() { pHandler.sendEmptyMessage(timing); }
    }
    
    private class TempPlay extends TimerTask {
        @Override public void run() { rHandler.sendEmptyMessage(itiming); }
    }
    
    /**
     * Loads song number pos of musicId: clears the step lists, reads the joined MUSIC and
     * MUSIC_TAB rows, turns each comma-separated string column into integers, and saves the song's
     * details to preferences before mirroring them into the MY_* fields. With the menu open it
     * then starts a preview; otherwise it returns to the not-started state.
     */
    private void loadMusic(int pos) {
        iSong1.clear(); iSong2.clear(); iSong3.clear(); iSong4.clear(); iSong5.clear(); iSong6.clear(); iFret.clear();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // Slot 0 holds positions and slots 1 to 6 the six strings; every slot starts empty, so a
        // song without positions leaves slot 0 at length 0.
        String[][] strs = { new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0] };
        String SQL = "SELECT A.MUSIC_ID, A.SUBJECT, A.COMPOSER, A.TEMPO_UNIT, A.TEMPO, A.TUNING, B.STRING1, B.STRING2, B.STRING3, B.STRING4, B.STRING5, B.STRING6, B.POSITION " +
                     "FROM MUSIC A, MUSIC_TAB B " +
                     "WHERE A.MUSIC_ID = B.MUSIC_ID " +
                     "AND A.MUSIC_ID = ? " +
                     "ORDER BY A.MUSIC_ID ";
        Cursor rs = db.rawQuery(SQL, new String[] { musicId.get(pos) });
        
        if (rs.getCount() > 0) {
            while(rs.moveToNext()) {
                MUSIC_NAME = rs.getString(1) + " - " + rs.getString(2);
                MUSIC_UNIT = rs.getInt(3);
                MUSIC_TEMPO = rs.getInt(4);
                MUSIC_TUNE = rs.getInt(5);
                strs[1] = rs.getString(6).split(",");
                strs[2] = rs.getString(7).split(",");
                strs[3] = rs.getString(8).split(",");
                strs[4] = rs.getString(9).split(",");
                strs[5] = rs.getString(10).split(",");
                strs[6] = rs.getString(11).split(",");
                // Positions are optional; a null or empty value leaves slot 0 empty.
                if (rs.getString(12) != null && rs.getString(12).length() > 0) { strs[0] = rs.getString(12).split(","); }
                
                // The step count is the shortest of the six string arrays, and of the position
                // array when present, so extra values on longer strings are dropped; strings
                // holding 12, 12, 10, 12, 12 and 12 values give 10 steps.
                int min = Math.min(strs[1].length, strs[2].length); min = Math.min(min, strs[3].length); min = Math.min(min, strs[4].length); min = Math.min(min, strs[5].length);
                min = Math.min(min, strs[6].length);
                if (rs.getString(12) != null && rs.getString(12).length() > 0) min = Math.min(min, strs[0].length);
                MUSIC_LENG = min;
                 
                for (int i = 0; i < min; i++) {
                    iSong1.add(Integer.parseInt(strs[1][i]));
                    iSong2.add(Integer.parseInt(strs[2][i]));
                    iSong3.add(Integer.parseInt(strs[3][i]));
                    iSong4.add(Integer.parseInt(strs[4][i]));
                    iSong5.add(Integer.parseInt(strs[5][i]));
                    iSong6.add(Integer.parseInt(strs[6][i]));
                    
                    // Without positions every step gets 0, which leaves iPos unchanged during
                    // playback.
                    if (rs.getString(12) != null && rs.getString(12).length() > 0) {
                        iFret.add(Integer.parseInt(strs[0][i]));
                    } else {
                        iFret.add(0);
                    }
                }
            }
        }
        rs.close();
        db.close();
        dbHelper.close();

        // Saved so the same song, with its tempo, tuning and length, comes back on the next start;
        // genreNo takes the browsed genre because the pick came from its list.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("genreNo", TEMP_GENRE);
        editor.putInt("musicNo", pos);
        editor.putString("musicName", MUSIC_NAME);
        editor.putInt("musicUnit", MUSIC_UNIT);
        editor.putInt("musicTempo", MUSIC_TEMPO);
        editor.putInt("musicTune", MUSIC_TUNE);
        editor.putInt("musicLength", MUSIC_LENG);
        editor.commit();
        
        // Mirror fields reread from the values just saved.
        MY_GENRE = pref.getInt("genreNo", 0);
        MY_MUSIC = pref.getInt("musicNo", 0);
        MY_SUBJECT = pref.getString("musicName", MUSIC_NAME);
        MY_UNIT = pref.getInt("musicUnit", MUSIC_UNIT);
        MY_TEMPO = pref.getInt("musicTempo", MUSIC_TEMPO);
        MY_TUNE = pref.getInt("musicTune", MUSIC_TUNE);
        MY_LENGTH = pref.getInt("musicLength", MUSIC_LENG);

        // Same clamp and tempo rule as in onCreate, so the new song's tempo follows the current
        // speed.
        if      (MY_SPEED == 0) MY_SPEED = 1;
        if      (MY_SPEED > TEMPO_LIST.length) MY_SPEED = TEMPO_LIST.length;
        
        if      (MY_SPEED == 1) tempo = MY_TEMPO * 3;
        else if (MY_SPEED == 2) tempo = MY_TEMPO * 2;
        else if (MY_SPEED == 3) tempo = MY_TEMPO;
        else                    tempo = MY_TEMPO / 2;
        
        // Shows the new title and puts both cursors back at step 0.
        setSubject();
        
        // Inside the menu the picked song is heard at once; outside it the arrows and countdown
        // flags return to the not-started state.
        if(mMenu) {
            prePlay();
        } else {
            btnRwd.setVisibility(View.INVISIBLE);
            btnFwd.setVisibility(View.VISIBLE);
            mStart = false;
            iReady = 4;
        }
    }
    
    /**
     * Counts songs per genre and shows each as "name [count]", e.g. "Jazz [7]". A genre with no
     * rows shows [0], and rows whose GENRE matches none of sGenre are not counted.
     */
    private void loadGenre() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int[] cnt = new int[8];
        String SQL = "SELECT GENRE, COUNT(*) FROM MUSIC GROUP BY GENRE";
        Cursor rs = db.rawQuery(SQL, null);
        if (rs.getCount() > 0) {
            while(rs.moveToNext()) {
                if(rs.getString(0).equals(sGenre[0])) cnt[0] = rs.getInt(1);
                if(rs.getString(0).equals(sGenre[1])) cnt[1] = rs.getInt(1);
                if(rs.getString(0).equals(sGenre[2])) cnt[2] = rs.getInt(1);
                if(rs.getString(0).equals(sGenre[3])) cnt[3] = rs.getInt(1);
                if(rs.getString(0).equals(sGenre[4])) cnt[4] = rs.getInt(1);
                if(rs.getString(0).equals(sGenre[5])) cnt[5] = rs.getInt(1);
                if(rs.getString(0).equals(sGenre[6])) cnt[6] = rs.getInt(1);
                if(rs.getString(0).equals(sGenre[7])) cnt[7] = rs.getInt(1);
            }
        }
        rs.close();
        db.close();
        dbHelper.close();

        musicGenre.clear();
        musicGenre.add(sGenre[0] + " [" + cnt[0] + "]");
        musicGenre.add(sGenre[1] + " [" + cnt[1] + "]");
        musicGenre.add(sGenre[2] + " [" + cnt[2] + "]");
        musicGenre.add(sGenre[3] + " [" + cnt[3] + "]");
        musicGenre.add(sGenre[4] + " [" + cnt[4] + "]");
        musicGenre.add(sGenre[5] + " [" + cnt[5] + "]");
        musicGenre.add(sGenre[6] + " [" + cnt[6] + "]");
        musicGenre.add(sGenre[7] + " [" + cnt[7] + "]");
        adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice_blue, musicGenre);
        genre.setAdapter(adapter);
        genre.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        genre.setItemChecked(MY_GENRE, true);
        genre.setSelection(MY_GENRE);
    }
    
    /**
     * Lists the songs of one genre in id order as "subject - composer", with ids at the same index
     * in musicId. The row whose label equals MY_SUBJECT is checked and becomes curPos; when none
     * matches, curPos keeps its previous value.
     */
    private void loadMusicList(String MGENRE) {
        musicId.clear(); musicList.clear();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int cnt  = 0;
        int chked = -1;
        String SQL = "SELECT A.MUSIC_ID, A.SUBJECT, A.COMPOSER FROM MUSIC A " +
                     "WHERE A.GENRE = ? " +
                     "ORDER BY A.MUSIC_ID ";
        Cursor rs = db.rawQuery(SQL, new String[] { MGENRE });
        
        if (rs.getCount() > 0) {
            while(rs.moveToNext()) {
                String sMusic = rs.getString(1) + " - " + rs.getString(2);
                musicId.add(rs.getString(0));
                musicList.add(sMusic);
                if(sMusic.equals(MY_SUBJECT)) chked = cnt;
                cnt++;
            }
        }
        adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, musicList);
        music.setAdapter(adapter);
        music.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if(chked >= 0) {
            music.setItemChecked(chked, true);
            music.setSelection(chked);
            curPos = chked;
        }
        rs.close();
        db.close();
        dbHelper.close();
    }
    
    /**
     * Lists the distinct instrument groups and checks MY_GROUP; the list and adapter are replaced
     * only when the query returns rows.
     */
    private void loadGroup() {
        int cnt  = 0;
        int chked = -1;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor rs = db.rawQuery("SELECT DISTINCT PROGRAM_GROUP FROM GM_PROGRAM ORDER BY PROGRAM_ID", null);
        if (rs.getCount() > 0) {
            programGroup.clear();
            while(rs.moveToNext()) {
                programGroup.add(rs.getString(0));
                if(rs.getString(0).equals(MY_GROUP)) chked = cnt;
                cnt++;
            }
            adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice_blue, programGroup);
            instgroup.setAdapter(adapter);
            instgroup.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (chked >= 0) {
                instgroup.setItemChecked(chked, true);
                instgroup.setSelection(chked);
            }
        }
        rs.close();
        db.close();
        dbHelper.close();
    }
    
    /**
     * Lists the programs of one group, with their numbers at the same index in programNoList, and
     * checks MY_PROGRAM when present; on an empty result the previous lists stay.
     */
    private void loadInstrument(String PGMGRP) {
        int cnt  = 0;
        int chked = -1;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor rs = db.rawQuery("SELECT PROGRAM_ID, PROGRAM_NAME FROM GM_PROGRAM " +
                                "WHERE PROGRAM_GROUP = ? " +
                                "ORDER BY PROGRAM_ID", new String[] { PGMGRP });
        if (rs.getCount() > 0) {
            programList.clear();
            programNoList.clear();
            while(rs.moveToNext()) {
                programNoList.add(rs.getInt(0));
                programList.add(rs.getString(1));
                if(rs.getString(1).equals(MY_PROGRAM)) chked = cnt;
                cnt++;
            }
            adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, programList);
            instrument.setAdapter(adapter);
            instrument.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (chked >= 0) {
                instrument.setItemChecked(chked, true);
                instrument.setSelection(chked);
            }
        }
        rs.close();
        db.close();
        dbHelper.close();
    }
    
    /**
     * Sounds one step: for each string with a fret of zero or more, the fret indexes that string's
     * sKeys row to get a note key, and sMap turns the key into a sample id. Negative values stay
     * silent, and the last stream id is kept for muteSound.
     */
    private void playSong(int pTiming) {
        streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        // Arguments after the sample id are left and right volume, priority 0, no loop and normal
        // rate.
        if (iSong1.get(pTiming) >= 0) iStreamId = sPool.play(sMap.get(sKeys[1][iSong1.get(pTiming)]), streamVolume, streamVolume, 0, 0, 1);
        if (iSong2.get(pTiming) >= 0) iStreamId = sPool.play(sMap.get(sKeys[2][iSong2.get(pTiming)]), streamVolume, streamVolume, 0, 0, 1);
        if (iSong3.get(pTiming) >= 0) iStreamId = sPool.play(sMap.get(sKeys[3][iSong3.get(pTiming)]), streamVolume, streamVolume, 0, 0, 1);
        if (iSong4.get(pTiming) >= 0) iStreamId = sPool.play(sMap.get(sKeys[4][iSong4.get(pTiming)]), streamVolume, streamVolume, 0, 0, 1);
        if (iSong5.get(pTiming) >= 0) iStreamId = sPool.play(sMap.get(sKeys[5][iSong5.get(pTiming)]), streamVolume, streamVolume, 0, 0, 1);
        if (iSong6.get(pTiming) >= 0) iStreamId = sPool.play(sMap.get(sKeys[6][iSong6.get(pTiming)]), streamVolume, streamVolume, 0, 0, 1);
    }
    
    /**
     * Moves timing by direction and derives the percentage with integer arithmetic: timing 25 of
     * 50 steps gives 2500 / 50 = 50. The bar itself is updated through mProgressHandler.
     */
    public void setTiming(int direction) {
        timing += direction;
        progress = Math.round((timing * 100) / MUSIC_LENG);
        ratio.setText(progress+"%");
        mProgressHandler.sendEmptyMessage(0);
    }
    
    /**
     * Shows the saved song name, puts both cursors back at step 0 and reapplies the saved tuning.
     */
    public void setSubject() {
        btnSubject.setText(pref.getString("musicName", ""));
        timing = 0;
        itiming = 0;
        setTune(MY_TUNE);
    }
    
    /**
     * Tuning 0, and any unknown value, is standard; 1 and 2 are alternates. Only rows 5 and 6, the
     * two lowest strings, change, so each case sets both rows to undo a previous tuning. In tuning
     * 1, string 6 at fret 0 gives "d3".
     */
    private void setTune(int tune) {
        switch (tune) {
        case 0:
            fingerboard.setImageResource(R.drawable.tune_eadgbe);
            sKeys[6] = new String[] { "e4", "f4", "fs4", "g4", "gs4", "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5" };
            sKeys[5] = new String[] { "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5", "c5", "cs5", "d5", "ds5", "e6" };
            break;
        case 1:
            fingerboard.setImageResource(R.drawable.tune_dadgbe);
            sKeys[6] = new String[] { "d3", "ds3", "e4", "f4", "fs4", "g4", "gs4", "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5" };
            sKeys[5] = new String[] { "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5", "c5", "cs5", "d5", "ds5", "e6" };
            break;
        case 2:
            fingerboard.setImageResource(R.drawable.tune_dgdgbe);
            sKeys[6] = new String[] { "d3", "ds3", "e4", "f4", "fs4", "g4", "gs4", "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5" };
            sKeys[5] = new String[] { "g4", "gs4", "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5", "c5", "cs5", "d5" };
            break;
        default:
            fingerboard.setImageResource(R.drawable.tune_eadgbe);
            sKeys[6] = new String[] { "e4", "f4", "fs4", "g4", "gs4", "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5" };
            sKeys[5] = new String[] { "a4", "as4", "b4", "c4", "cs4", "d4", "ds4", "e5", "f5", "fs5", "g5", "gs5", "a5", "as5", "b5", "c5", "cs5", "d5", "ds5", "e6" };
            break;
        }
    }
    
    /**
     * Restarts the menu preview timer at the current tempo; any older preview timer is cancelled
     * first, so one preview runs at a time.
     */
    public void prePlay() {
        if(itimer != null) { itimer.cancel(); itimer.purge(); itimer = null; }
        itimer = new Timer();
        itimer.schedule(new TempPlay(), 0, tempo);
    }
    
    /**
     * Ends the preview, puts its cursor back at step 0 and silences it.
     */
    public void preStop() {
        if(itimer != null) { itimer.cancel(); itimer.purge(); itimer = null; }
        itiming = 0;
        muteSound();
    }
    
    /**
     * Main-thread side of the preview: plays step itiming and moves on, ending through preStop
     * once past the last step. It draws no markers and never touches timing.
     */
    private final Handler rHandler = new Handler() {

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (itiming >= iSong1.size()) {
                preStop();
            } else {
                playSong(itiming);
                itiming ++;
            }
        }
    };
    
    /**
     * Main-thread side of each playback tick. At or past the end it restarts from step 0 in replay
     * mode and otherwise stops; before the end it updates the six fret labels from iPos and,
     * unless stopped, plays a step through btnLoad.
     */
    private final Handler pHandler = new Handler() {

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (timing >= MY_LENGTH) {
                if(mReplay) {
                    timing = 0;
                    btnLoad.dispatchTouchEvent(downEvent);
                } else {
                    btnStop.dispatchTouchEvent(downEvent);
                }
            } else {
                // Labels are set before btnLoad runs, so they show the window as it stood before
                // this step's position value is applied.
                pos1.setText(""+iPos);
                pos2.setText(""+(iPos + 1));
                pos3.setText(""+(iPos + 2));
                pos4.setText(""+(iPos + 3));
                pos5.setText(""+(iPos + 4));
                pos6.setText(""+(iPos + 5));
                if (iState > 0) btnLoad.dispatchTouchEvent(downEvent);
            }
        }
    };

    /**
     * Hides one marker: idx 0 to 5 picks the string and ipos 0 to 6 the column; any other value
     * does nothing.
     */
    private void removeFinger(int idx, int ipos) {
        if (idx == 0) {
            if      (ipos == 0) finger10.setVisibility(View.INVISIBLE);
            else if (ipos == 1) finger11.setVisibility(View.INVISIBLE);
            else if (ipos == 2) finger12.setVisibility(View.INVISIBLE);
            else if (ipos == 3) finger13.setVisibility(View.INVISIBLE);
            else if (ipos == 4) finger14.setVisibility(View.INVISIBLE);
            else if (ipos == 5) finger15.setVisibility(View.INVISIBLE);
            else if (ipos == 6) finger16.setVisibility(View.INVISIBLE);
        } else if (idx == 1) {
            if      (ipos == 0) finger20.setVisibility(View.INVISIBLE);
            else if (ipos == 1) finger21.setVisibility(View.INVISIBLE);
            else if (ipos == 2) finger22.setVisibility(View.INVISIBLE);
            else if (ipos == 3) finger23.setVisibility(View.INVISIBLE);
            else if (ipos == 4) finger24.setVisibility(View.INVISIBLE);
            else if (ipos == 5) finger25.setVisibility(View.INVISIBLE);
            else if (ipos == 6) finger26.setVisibility(View.INVISIBLE);
        } else if (idx == 2) {
            if      (ipos == 0) finger30.setVisibility(View.INVISIBLE);
            else if (ipos == 1) finger31.setVisibility(View.INVISIBLE);
            else if (ipos == 2) finger32.setVisibility(View.INVISIBLE);
            else if (ipos == 3) finger33.setVisibility(View.INVISIBLE);
            else if (ipos == 4) finger34.setVisibility(View.INVISIBLE);
            else if (ipos == 5) finger35.setVisibility(View.INVISIBLE);
            else if (ipos == 6) finger36.setVisibility(View.INVISIBLE);
        } else if (idx == 3) {
            if      (ipos == 0) finger40.setVisibility(View.INVISIBLE);
            else if (ipos == 1) finger41.setVisibility(View.INVISIBLE);
            else if (ipos == 2) finger42.setVisibility(View.INVISIBLE);
            else if (ipos == 3) finger43.setVisibility(View.INVISIBLE);
            else if (ipos == 4) finger44.setVisibility(View.INVISIBLE);
            else if (ipos == 5) finger45.setVisibility(View.INVISIBLE);
            else if (ipos == 6) finger46.setVisibility(View.INVISIBLE);
        } else if (idx == 4) {
            if      (ipos == 0) finger50.setVisibility(View.INVISIBLE);
            else if (ipos == 1) finger51.setVisibility(View.INVISIBLE);
            else if (ipos == 2) finger52.setVisibility(View.INVISIBLE);
            else if (ipos == 3) finger53.setVisibility(View.INVISIBLE);
            else if (ipos == 4) finger54.setVisibility(View.INVISIBLE);
            else if (ipos == 5) finger55.setVisibility(View.INVISIBLE);
            else if (ipos == 6) finger56.setVisibility(View.INVISIBLE);
        } else if (idx == 5) {
            if      (ipos == 0) finger60.setVisibility(View.INVISIBLE);
            else if (ipos == 1) finger61.setVisibility(View.INVISIBLE);
            else if (ipos == 2) finger62.setVisibility(View.INVISIBLE);
            else if (ipos == 3) finger63.setVisibility(View.INVISIBLE);
            else if (ipos == 4) finger64.setVisibility(View.INVISIBLE);
            else if (ipos == 5) finger65.setVisibility(View.INVISIBLE);
            else if (ipos == 6) finger66.setVisibility(View.INVISIBLE);
        }
    }
    
    private void hideFingers() {
        finger10.setVisibility(View.INVISIBLE);
        finger20.setVisibility(View.INVISIBLE);
        finger30.setVisibility(View.INVISIBLE);
        finger40.setVisibility(View.INVISIBLE);
        finger50.setVisibility(View.INVISIBLE);
        finger60.setVisibility(View.INVISIBLE);

        finger11.setVisibility(View.INVISIBLE);
        finger21.setVisibility(View.INVISIBLE);
        finger31.setVisibility(View.INVISIBLE);
        finger41.setVisibility(View.INVISIBLE);
        finger51.setVisibility(View.INVISIBLE);
        finger61.setVisibility(View.INVISIBLE);

        finger12.setVisibility(View.INVISIBLE);
        finger22.setVisibility(View.INVISIBLE);
        finger32.setVisibility(View.INVISIBLE);
        finger42.setVisibility(View.INVISIBLE);
        finger52.setVisibility(View.INVISIBLE);
        finger62.setVisibility(View.INVISIBLE);

        finger13.setVisibility(View.INVISIBLE);
        finger23.setVisibility(View.INVISIBLE);
        finger33.setVisibility(View.INVISIBLE);
        finger43.setVisibility(View.INVISIBLE);
        finger53.setVisibility(View.INVISIBLE);
        finger63.setVisibility(View.INVISIBLE);

        finger14.setVisibility(View.INVISIBLE);
        finger24.setVisibility(View.INVISIBLE);
        finger34.setVisibility(View.INVISIBLE);
        finger44.setVisibility(View.INVISIBLE);
        finger54.setVisibility(View.INVISIBLE);
        finger64.setVisibility(View.INVISIBLE);

        finger15.setVisibility(View.INVISIBLE);
        finger25.setVisibility(View.INVISIBLE);
        finger35.setVisibility(View.INVISIBLE);
        finger45.setVisibility(View.INVISIBLE);
        finger55.setVisibility(View.INVISIBLE);
        finger65.setVisibility(View.INVISIBLE);

        finger16.setVisibility(View.INVISIBLE);
        finger26.setVisibility(View.INVISIBLE);
        finger36.setVisibility(View.INVISIBLE);
        finger46.setVisibility(View.INVISIBLE);
        finger56.setVisibility(View.INVISIBLE);
        finger66.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Applies the last computed progress to the bar; any exception from the view is swallowed.
     */
    Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if(msg.what == 0) {
                    mProgressBar.setProgress(progress);
                }
            } catch (IllegalStateException e) {
                
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * Silences playback: hides the markers, pauses every active stream, then stops the latest
     * stream and up to five before it, six in all, matching the pool's stream limit.
     */
    private void muteSound() {
        hideFingers();
        sPool.autoPause();
        // Stop the most recent streams
        for (int s = iStreamId; s > 0; s--) {
            // With iStreamId 20 the loop stops ids 20 down to 15; with 0 it stops nothing.
            if (s < iStreamId - 5) break;
            sPool.stop(s);
        }
    }
    
    /**
     * One countdown tick, posted to the main thread because it changes views. Ticks come every 500
     * ms from rtimer: starting from 4 the sign shows 3, 2 and 1, then hides, and the fifth tick,
     * about two seconds after the press, cancels the countdown and presses play.
     */
    public void readyGo() {
        readySign.post(new Runnable() {
            public void run() {
                // Once play has begun, a late tick does nothing.
                if (mStart != true) {
                    iReady--;

                    switch (iReady) {
                    case 0: readySign.setVisibility(View.INVISIBLE); break;
                    case 1: readySign.setVisibility(View.VISIBLE); readySign.setImageResource(R.drawable.ready1); break;
                    case 2: readySign.setVisibility(View.VISIBLE); readySign.setImageResource(R.drawable.ready2); break;
                    case 3: readySign.setVisibility(View.VISIBLE); readySign.setImageResource(R.drawable.ready3); break;
                    // mStart must be true before the synthetic touch, so btnPlay takes its
                    // start-timer branch instead of starting another countdown.
                    case -1: rtimer.cancel(); rtimer.purge(); rtimer = null;
                             mStart = true;
                             btnPlay.dispatchTouchEvent(downEvent);
                             break;
                    }
                }
            }
        });
    }
    
    /**
     * The Menu key opens the overlay on the music tab; Back closes it or, outside it, exits on a
     * second press within two seconds; the volume keys move the music stream by one step.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!mMenu){
                mMenu = true;
                menuTab.setImageResource(R.drawable.menu);
                menuTab.setVisibility(View.VISIBLE);
                menuBtn.setVisibility(View.VISIBLE);
                musicPanel.setVisibility(View.INVISIBLE);
                instPanel.setVisibility(View.INVISIBLE);
                aboutPanel.setVisibility(View.INVISIBLE);
                menu_1.dispatchTouchEvent(downEvent);
                curGenre = TEMP_GENRE;
                curPos = MY_MUSIC;
                newGenre = curGenre;
                newPos = curPos;
            }
            retValue = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Closing the menu: a changed selection resets playback, otherwise paused playback
            // resumes, since opening a tab pauses it.
            if (mMenu) {
                mMenu = false;
                menuTab.setVisibility(View.INVISIBLE);
                menuBtn.setVisibility(View.INVISIBLE);
                musicPanel.setVisibility(View.INVISIBLE);
                instPanel.setVisibility(View.INVISIBLE);
                aboutPanel.setVisibility(View.INVISIBLE);
                // iState is forced to 2 so btnStop's guard, which skips a stopped player, lets the
                // reset run.
                if (newGenre >= 0 && newPos >= 0 && (curGenre != newGenre || curPos != newPos)) {
                    iState = 2;
                    btnStop.dispatchTouchEvent(downEvent);
                } else {
                    // Resuming through btnPlay schedules a new step timer at the current tempo.
                    if (iState == 2)  btnPlay.dispatchTouchEvent(downEvent);
                }
                // Any menu preview is stopped when the menu closes.
                preStop();
                btnRwd.setVisibility(View.INVISIBLE);
                btnFwd.setVisibility(View.VISIBLE);
            } else {
                // The first Back shows a hint and schedules mHandler to clear the flag after 2000
                // ms.
                if (mFlag == false) {
                    showToast("Touch again to exit the program.");
                    mFlag = true;
                    mHandler.sendEmptyMessageDelayed(0, 2000);
                } else {
                    // A second Back within that window releases the sound pool and cancels all
                    // three timers before finishing.
                    if (sPool != null) sPool.release();
                    if (sMap != null) sMap.clear();
                    if (timer != null) { timer.cancel(); timer.purge(); timer = null; }
                    if (rtimer != null) { rtimer.cancel(); rtimer.purge(); rtimer = null; }
                    if (itimer != null) { itimer.cancel(); itimer.purge(); itimer = null; }
                    finish();
                }
            }
            retValue = true;
        }  else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // One volume step per key press, with the system volume panel shown.
            int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --current, AudioManager.FLAG_SHOW_UI);
            retValue = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++current, AudioManager.FLAG_SHOW_UI);
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }
    
    /**
     * Frees the sound pool and cancels all timers so no task fires after the activity is gone.
     */
    protected void onDestroy() {
        if (sPool != null) sPool.release();
        if (sMap != null) sMap.clear();
        if (timer != null) { timer.cancel(); timer.purge(); timer = null; }
        if (rtimer != null) { rtimer.cancel(); rtimer.purge(); rtimer = null; }
        if (itimer != null) { itimer.cancel(); itimer.purge(); itimer = null; }
        super.onDestroy();
    }

    /**
     * Speed dialog listing TEMPO_LIST; item index 0 to 3 is saved as speed 1 to 4 and turned into
     * tempo by the same rule as in onCreate.
     */
    private void showSpeed() {
        String sTitle = "Play Speed";
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(sTitle);

        alert.setItems(TEMPO_LIST, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("speed", which+1);
                editor.commit();
                MY_SPEED = pref.getInt("speed", 3);
                if      (MY_SPEED == 1) { btnSpeed.setImageResource(R.drawable.speed1); tempo = MY_TEMPO * 3; }
                else if (MY_SPEED == 2) { btnSpeed.setImageResource(R.drawable.speed2); tempo = MY_TEMPO * 2; }
                else if (MY_SPEED == 3) { btnSpeed.setImageResource(R.drawable.speed3); tempo = MY_TEMPO;     }
                else                    { btnSpeed.setImageResource(R.drawable.speed4); tempo = MY_TEMPO / 2; }
                // A running player is set to paused and play is touched again, which schedules a
                // new timer with the new period from the same step.
                if (iState == 1) {
                    iState = 2;
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                    btnPlay.dispatchTouchEvent(downEvent);
                }
            }
        });
        alert.show();
    }
    
    /**
     * Switches the saved language between "ko" and "en" and rereads it into MY_LANG.
     */
    private void changeLang() {
        SharedPreferences.Editor editor = pref.edit();
        if(MY_LANG.equals("ko")) editor.putString("myLang", "en");
        else editor.putString("myLang", "ko");
        editor.commit();
        MY_LANG    = pref.getString("myLang", "ko");
    }
    
    private void showToast(String msg) {
        toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * Update prompt whose Yes button opens the store page; it returns true in every case.
     */
    public boolean alertMsg(String msg) {
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_launcher)
        .setTitle(R.string.app_name)
        .setMessage(msg)
        .setPositiveButton(
            "Yes",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    goUpdate();
                }
            }
        ).show();
        return true;
    }

    /**
     * Opens the app's store page through an ACTION_VIEW intent.
     */
    public void goUpdate() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=summer.instrument.newguitar"));
        startActivity(marketIntent);
    }
}
