/*
 * Runs an underwater 3D runner as a state machine driven by one game thread: run() calls the
 * update and draw methods for the current gameState once per frame, then waits out the rest of
 * frameDelay. Key callbacks only record pendingAction and keyHeld, and the update methods act on
 * those values. During play the camera moves forward along z while six recycled slots (four
 * obstacles, two bubbles) come toward it, and the player slot steers sideways. Every object is a
 * textured M3G quad whose sprite comes from frameSequence. start() must run before anything else
 * because it builds the world, camera, meshes, textures and tables that every later method reads.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Extends GameCanvas with super(false) so key events still reach the keyPressed, keyRepeated and
 * keyReleased overrides, and implements Runnable so run() can serve as the frame loop.
 */
final class UnderwaterGameCanvas extends GameCanvas implements Runnable {
  /**
   * Shared by every spawn. nextInt() % n can be negative, so the code wraps it in Math.abs where
   * it needs a non-negative value and keeps the sign for x positions, which gives -29..29.
   */
  static Random random = new Random();
  /**
   * Target milliseconds per frame, used by the wait in run(). The difficulty option sets it to 35,
   * 25 or 15, so a shorter delay makes the game run faster.
   */
  int frameDelay = 25;
  int cameraX;
  int cameraZ;
  int cameraY;
  /**
   * Degrees about the y axis. An M3G camera looks down -z, so -180 turns it to face +z, which is
   * where setupLevel and updateObjectSpawns place objects.
   */
  float cameraYaw = 0.0F;
  /**
   * Cleared by pause(). The run loop checks it once per frame and ends when it is false.
   */
  boolean running = true;
  /**
   * world.animate receives currentTimeMillis minus startTime. pause() stores the elapsed time in
   * pauseStamp, and resumeGame() rebases startTime from it, so the paused interval is skipped.
   */
  long startTime = 0L;
  long pauseStamp = 0L;
  Underwater3D midlet;
  Graphics3D graphics3d;
  World world;
  Camera camera;
  Background background = null;
  /**
   * The run loop continues only while this field is the running thread. Assigning a new thread in
   * resumeGame therefore makes any older loop stop at its next check.
   */
  Thread gameThread = null;
  /**
   * gameState takes one of these values, and run() dispatches on it.
   */
  int stateMenu = 1;
  int stateGame = 3;
  int stateRoundEnd = 5;
  int stateOptions = 6;
  int stateControls = 7;
  int stateEnding = 8;
  int stateNextLevel = 9;
  int stateLoading = 10;
  int stateQuitConfirm = 11;
  Font fontSmall;
  Font fontMedium;
  Font fontLarge;
  /**
   * Index into every six-entry label array, in the order that detectLocale assigns (0 to 5). The
   * language option cycles it.
   */
  int languageIndex;
  /**
   * Quit dialog choice: 0 is the first row and 1 the second. The dialog returns to the menu only
   * on 1.
   */
  int confirmIndex = 0;
  /**
   * Shared blink clock. A highlighted entry is drawn only when the value before the increment is
   * above 5, and the counter then wraps modulo 10, so the entry shows on 4 of every 10 frames (old
   * values 6 to 9).
   */
  int blinkCounter = 0;
  String[] menuNewGameLabels = {
    "Новая игра",
    "Nuova Partita",
    "Neues Spiel",
    "Nueva partida",
    "Novo jogo",
    "Nouveau jeu"
  };
  String[] menuOptionsLabels = {
    "Опции",
    "Opzioni",
    "Optionen",
    "Opciones",
    "Opcoes",
    "Опции"
  };
  String[] menuInfoLabels = {
    "Инфо",
    "Инфо",
    "Инфо",
    "Informacion",
    "Informacao",
    "Infos"
  };
  String[] levelLabels = {
    "Уровень",
    "Livello ",
    "Уровень",
    "Nivel ",
    "Nivel ",
    "Niveau "
  };
  String[] yesLabels = {
    "Да",
    "Si",
    "Ja",
    "Да",
    "Sim",
    "Oui"
  };
  String[] noLabels = {
    "Нет",
    "Нет",
    "Nein",
    "Нет",
    "Nao",
    "Non"
  };
  String[] menuExitLabels = {
    "Выход",
    "Esci",
    "Beenden",
    "Salir",
    "Sair",
    "Quitter"
  };
  String[] difficultyEasyLabels = {
    "Сложность: Легко",
    "Difficolta: Bassa",
    "Schwierigkeit: Low",
    "Dificultad: Facil",
    "Dificuldade: Facil",
    "Difficulte: Facile"
  };
  String[] difficultyMediumLabels = {
    "Сложность: Средне",
    "Difficolta: Media",
    "Schwierigkeit: Medium",
    "Dificultad: Media",
    "Dificuldade: Medio",
    "Difficulte: Moyen"
  };
  String[] difficultyHardLabels = {
    "Сложность: Сложно",
    "Difficolta: Alta",
    "Schwierigkeit: High",
    "Dificultad: Dificil",
    "Dificuldade: Dificil",
    "Difficulte: Difficile"
  };
  /**
   * Label shown in the options menu. Its entries are overwritten in place from the three
   * difficulty arrays, and it starts as a copy of the medium labels to match difficultyIndex 1.
   */
  String[] difficultyMenuLabels = {
    "Сложность: Средне",
    "Difficolta: Media",
    "Schwierigkeit: Medium",
    "Dificultad: Media",
    "Dificuldade: Medio",
    "Difficulte: Moyen"
  };
  String[] vibrationOffLabels = {
    "Вибрация: Выкл",
    "Vibrazione: No",
    "Vibration: Aus",
    "Vibracion: Desact.",
    "Vibracao: OFF",
    "Vibreur desactive"
  };
  String[] vibrationOnLabels = {
    "Вибрация: Вкл",
    "Vibrazione: Si",
    "Vibration: Ein",
    "Vibracion: Act.",
    "Vibracao: ON",
    "Vibreur active"
  };
  /**
   * Shown vibration label. It is overwritten from the on or off arrays and starts as on, matching
   * vibrationIndex 0.
   */
  String[] vibrationLabels = {
    "Вибрация: Вкл",
    "Vibrazione: Si",
    "Vibration: Ein",
    "Vibracion: Act.",
    "Vibracao: ON",
    "Vibreur active"
  };
  String[] volumeZeroLabels = {
    "Громкость музыки: 0",
    "Volume Musica: 0",
    "Musikvolumen: 0",
    "Volumen de la musica: 0",
    "Volume da musica: 0",
    "Volume de musique: 0"
  };
  String[] volumeOneLabels = {
    "Громкость музыки: 1",
    "Volume Musica: 1",
    "Musikvolumen: 1",
    "Volumen de la musica: 1",
    "Volume da musica: 1",
    "Volume de musique: 1"
  };
  String[] volumeTwoLabels = {
    "Громкость музыки: 2",
    "Volume Musica: 2",
    "Musikvolumen: 2",
    "Volumen de la musica: 2",
    "Volume da musica: 2",
    "Volume de musique: 2"
  };
  String[] volumeThreeLabels = {
    "Громкость музыки: 3",
    "Volume Musica: 3",
    "Musikvolumen: 3",
    "Volumen de la musica: 3",
    "Volume da musica: 3",
    "Volume de musique: 3"
  };
  /**
   * Shown volume label. It is overwritten from one of the four volume arrays and starts at level
   * one, matching volumeIndex 1 and musicVolume 30.
   */
  String[] volumeMenuLabels = {
    "Громкость музыки: 1",
    "Volume Musica: 1",
    "Musikvolumen: 1",
    "Volumen de la musica: 1",
    "Volume da musica: 1",
    "Volume de musique: 1"
  };
  String[] languageLabels = {
    "Язык: Русский",
    "Lingua: Italiano",
    "Sprache: Deutsch",
    "Idioma: Espanol",
    "Idioma: Portugues",
    "Langue: Francais"
  };
  String[] backLabels = {
    "Назад",
    "Indietro",
    "Zuruck",
    "Atras",
    "Atras",
    "Precedent"
  };
  String[] controlsTitleLabels = {
    "Управление",
    "Tasti",
    "Tasten",
    "Teclas",
    "Teclas",
    "Touches"
  };
  String[] leftKeyLabels = {
    "4 - Налево",
    "4 - Sinistra",
    "4 - Link",
    "4 - Izquierda",
    "4 - Esquerda",
    "4 - Gauche"
  };
  String[] rightKeyLabels = {
    "6 - Направо",
    "6 - Destra",
    "6 - Recht",
    "6 - Derecha",
    "6 - Direita",
    "6 - Droite"
  };
  String[] congratulationsLabels = {
    "Congratulations",
    "Congratulazioni",
    "Gluckwunsche",
    "Felicitaciones",
    "Parabens",
    "Felicitations"
  };
  String[] completedLabels = {
    "You have completed the game",
    "Tu hai completato il gioco",
    "Sie haben das Spiel beendet",
    "Usted ha terminado el juego",
    "Jogo concluido",
    "Jeu termine"
  };
  String[] gameOverLabels = {
    "КОНЕЦ ИГРЫ",
    "FINE PARTITA",
    "SPIELEENDE",
    "FIN DE PARTIDA",
    "FIN DO JOGO",
    "PARTIE TERMINEE"
  };
  Image offscreenImage;
  /**
   * The HUD and menu-bubble images come from loadImage in start(). A failed load leaves the field
   * null, and these fields are drawn without a null check.
   */
  Image hudLeftImage;
  Image hudRightImage;
  Image bubbleImageBottom;
  Image bubbleImageMid;
  Image bubbleImageTop;
  int screenWidth;
  int screenHeight;
  /**
   * Float copies of the screen size, used for the camera aspect ratio and to scale the backdrop
   * quads.
   */
  float aspectWidth;
  float aspectHeight;
  InputStream musicStream;
  Player musicPlayer;
  /**
   * Distance that cameraZ and the player's z advance per play frame. The floor is re-placed
   * whenever cameraZ is a multiple of 100. From the start value of -40 that first happens after 10
   * frames, then every 25 frames.
   */
  int moveStep = 4;
  /**
   * Zero-based level. levelIndex % 3 picks floor texture 0 to 2 and sky texture 0 to 2, and
   * reaching 12 ends the game.
   */
  int levelIndex;
  /**
   * Bubbles still to collect, set to 6 + 2 × levelIndex: level 0 needs 6 and level 11 needs 28.
   */
  int bubblesRemaining;
  Mesh floorMesh;
  Appearance floorAppearance;
  Appearance backdropAppearance;
  Mesh backdropMesh;
  /**
   * Menu cursors. menuIndex runs 1..4 and optionsIndex 1..5. difficultyIndex cycles 0..2,
   * vibrationIndex 0..1 and volumeIndex 0..3.
   */
  int menuIndex = 1;
  int optionsIndex = 1;
  int difficultyIndex = 1;
  int vibrationIndex = 0;
  int volumeIndex = 1;
  /**
   * Lives given to the player slot in beginGame. healthStep lives are added after each completed
   * level.
   */
  int startingHealth = 3;
  int healthStep = 1;
  /**
   * Level passed to VolumeControl, whose range is 0 to 100. The options menu sets 0, 30, 60 or 90.
   */
  int musicVolume = 30;
  boolean vibrationEnabled = true;
  boolean musicEnabled = true;
  /**
   * Counts end-screen frames. The screen returns to the menu when the count reaches 300.
   */
  int timeoutCounter = 0;
  /**
   * Offsets into frameSequence where each object type's animation starts.
   */
  int playerBaseFrame = 0;
  int obstacleBaseFrame0 = 15;
  int obstacleBaseFrame1 = 30;
  int obstacleBaseFrame2 = 45;
  int obstacleBaseFrame3 = 60;
  int bubbleBaseFrame = 10;
  /**
   * This array copies the obstacle fields above when the object is constructed, so it must stay below
   * them. The same applies to objectBaseFrame.
   */
  int[] obstacleBaseFrames = {obstacleBaseFrame0, obstacleBaseFrame1, obstacleBaseFrame2, obstacleBaseFrame3};
  /**
   * Each object's sequence starts at its base frame and runs up to the next −1. The base frames
   * are player 0, bubble 10, and obstacles 15/30/45/60. Entries index spriteAppearances, so they must
   * stay within 0..spriteCount−1. The bubble sequence is the single sprite 15.
   */
  int[] frameSequence = {
    0, 0, 1, 1, 0, 0, 2, 2, -1,
    -1, 15, -1, -1, -1, -1,
    3, 3, 3, 4, 4, 4, 5, 5, 5, 4, 4, 4, -1, -1, -1,
    6, 6, 6, 7, 7, 7, 8, 8, 8, 7, 7, 7, -1, -1, -1,
    9, 9, 9, 10, 10, 10, 11, 11, 11, 9, 9, 9, -1, -1, -1,
    12, 12, 12, 13, 13, 13, 14, 14, 14, 13, 13, 13, -1, -1, -1
  };
  float moveSpeed = 1.0F;
  /**
   * With moveSpeed 1 this gives 9. The player's y sinks while it is above 9, so a player spawned
   * at y 10 drops once, to 9.
   */
  int moveThreshold = 10 - (int)this.moveSpeed;
  /**
   * Sideways limit for the player slot relative to cameraX: ±20 units at moveSpeed 1.
   */
  int rangeLeft = (int)(this.moveSpeed * 20.0F);
  int rangeRight = (int)(this.moveSpeed * 20.0F);
  /**
   * Key callbacks set keyHeld and pendingAction. Menu handlers act only while keyHeld is true and
   * reset pendingAction to 0 so one press acts once. In play, LEFT and RIGHT are not reset, so
   * holding a key moves the player every frame until keyReleased clears keyHeld.
   */
  boolean keyHeld;
  int pendingAction;
  // Sentinel action set by the soft keys; opens the quit dialog during play
  int softKeyAction = -12345;
  /**
   * Counts round-end frames. At 100, updateCamera tears down the level and returns to the menu.
   */
  int orientTimer = 0;
  int floorSegment;
  int gameState;
  int centerX;
  int centerY;
  /**
   * Obtained from getGraphics() at the top of run(). Every 2D draw and the Graphics3D bind use it,
   * so it is null until the thread starts.
   */
  Graphics screenGraphics;
  /**
   * Slots 0 to 3 are obstacles, 4 and 5 are bubbles, and 6 is the player (playerIndex).
   */
  int objectCount = 7;
  int spriteCount = 16;
  /**
   * Scratch arrays for the per-frame depth sort. objectDepth holds z and objectOrder holds slot
   * numbers, and swaps keep the two paired.
   */
  int[] objectOrder;
  int[] objectDepth;
  /**
   * One appearance per sprite texture, indexed by the values in frameSequence. Its layer is
   * rewritten each frame for draw order.
   */
  Appearance[] spriteAppearances;
  Mesh[] objectMeshes;
  CompositingMode compositingMode;
  /**
   * Slot states. Idle slots are hidden and skipped. Active slots animate and can collide. Hit
   * slots play out their sequence and then go idle. Dying makes the player and obstacle slots
   * blink, and makes bubbles drift up and away.
   */
  int objIdle = 0;
  int objActive = 1;
  int objHit = 2;
  int objDying = 3;
  /**
   * Current start of each slot's sequence in frameSequence. These are initial values only;
   * spawnObject overwrites the entry whenever a slot is spawned.
   */
  int[] objectBaseFrame = {
    obstacleBaseFrame0, obstacleBaseFrame1, obstacleBaseFrame2, obstacleBaseFrame3, bubbleBaseFrame, bubbleBaseFrame, playerBaseFrame
  };
  /**
   * Per-slot arrays, each objectCount long. All of them are allocated in initObjects.
   */
  int[] objectX;
  int[] objectY;
  int[] objectZ;
  int[] objectState;
  int[] objectFrame;
  float[] objectAlpha;
  int[] objectLives;
  int[] objectTimer;
  int playerIndex = 6;
  /**
   * Filled by initSineTables: waveX is a cosine of amplitude 30, waveY is 30 plus a sine of
   * amplitude 20, and waveStep holds -4 for the first 32 entries and 8 for the rest.
   */
  int[] waveX;
  int[] waveY;
  int[] waveStep;
  /**
   * Sine scaled so that 255 stands for 1. A full turn spans 256 entries, so adding 64 to an index
   * gives the cosine, as initSineTables does.
   */
  int[] sineTable = {
    0, 6, 13, 19, 25, 31, 37, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 103,
    109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 180,
    185, 189, 193, 197, 201, 205, 208, 212, 215, 219, 222, 225, 228, 231, 233,
    236, 238, 240, 242, 244, 246, 247, 249, 250, 251, 252, 253, 254, 254, 255,
    255, 255, 255, 255, 254, 254, 253, 252, 251, 250, 249, 247, 246, 244, 242,
    240, 238, 236, 233, 231, 228, 225, 222, 219, 215, 212, 208, 205, 201, 197,
    193, 189, 185, 180, 176, 171, 167, 162, 157, 152, 147, 142, 136, 131, 126,
    120, 115, 109, 103, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 37, 31, 25, 19,
    13, 6, 0, -6, -13, -19, -25, -31, -37, -44, -50, -56, -62, -68, -74, -80, -86,
    -92, -98, -103, -109, -115, -120, -126, -131, -136, -142, -147, -152, -157,
    -162, -167, -171, -176, -180, -185, -189, -193, -197, -201, -205, -208, -212,
    -215, -219, -222, -225, -228, -231, -233, -236, -238, -240, -242, -244, -246,
    -247, -249, -250, -251, -252, -253, -254, -254, -255, -255, -255, -255, -255,
    -254, -254, -253, -252, -251, -250, -249, -247, -246, -244, -242, -240, -238,
    -236, -233, -231, -228, -225, -222, -219, -215, -212, -208, -205, -201, -197,
    -193, -189, -185, -180, -176, -171, -167, -162, -157, -152, -147, -142, -136,
    -131, -126, -120, -115, -109, -103, -98, -92, -86, -80, -74, -68, -62, -56,
    -50, -44, -37, -31, -25, -19, -13, -6, 0, 6, 13, 19, 25, 31, 37, 44, 50, 56,
    62, 68, 74, 80, 86, 92, 98, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152,
    157, 162, 167, 171, 176, 180, 185, 189, 193, 197, 201, 205, 208, 212, 215, 219,
    222, 225, 228, 231, 233, 236, 238, 240, 242, 244, 246, 247, 249, 250, 251, 252,
    253, 254, 254, 255, 255
  };
  /**
   * Four corners of a 2×2 square in the z=0 plane, as shorts. Each mesh's transform scales this
   * square to the size it needs.
   */
  short[] vertexPositionsData = {
    1, 1, 0,
    1, -1, 0,
    -1, 1, 0,
    -1, -1, 0
  };
  /**
   * One (s,t) pair per vertex, in the same order as the positions: (1,1), (0,1), (1,0), (0,0).
   */
  short[] texCoordsData = {
    1, 1, 0, 1,
    1, 0, 0, 0
  };
  /**
   * Four strips of three indices: (2,3,0), (1,0,3), (0,3,2), (3,0,1). The quad's two triangles
   * each appear in both windings, so the quad shows from either side under default back-face
   * culling.
   */
  int[] stripIndexData = {
    2, 3, 0, 1,
    0, 3, 0,
    3, 2, 3,
    0, 1
  };
  int[] stripLengths = {3, 3, 3, 3};
  VertexArray vertexPositions;
  VertexArray texCoords;
  IndexBuffer stripIndices;
  /**
   * The bubble arrays are sized to bubbleMax, but only the first bubbleCount entries are moved and
   * drawn.
   */
  int bubbleMax = 50;
  int bubbleCount = 30;
  int leftBubbleCount;
  int bubbleSplit;
  int[] bubbleY;
  int[] bubbleX;
  int[] bubbleSpeed;
  int[] bubblePhase;
  /**
   * x of the two menu-bubble columns. The first leftBubbleCount bubbles rise in the left column
   * and the rest in the right.
   */
  int leftBubbleX;
  int rightBubbleX;
  int leftSpeedRange;
  int rightSpeedRange;
  int bubbleBaseSpeed = 2;
  /**
   * A 16-step triangle wave of ±4 pixels, indexed by bubblePhase % 16, that makes menu bubbles
   * sway.
   */
  int[] wobbleTable = {
    0, 1, 2, 3, 4, 3, 2, 1, 0, -1, -2, -3, -4, -3, -2, -1
  };

  /**
   * Keeps the midlet reference for exit() and for Display.getDisplay when vibrating.
   */
  UnderwaterGameCanvas(Underwater3D underwater3d) {
     super(false);
     midlet = underwater3d;
  }

  /**
   * Starts a fresh frame-loop thread after rebasing startTime by the paused time. A loop still
   * running on the old thread stops, because gameThread no longer matches it.
   */
  final void resumeGame() {
     running = true;
     startTime = System.currentTimeMillis() - pauseStamp;
     gameThread = new Thread(this);
     gameThread.start();
  }

  /**
   * Records elapsed play time before clearing running, so resumeGame can continue animation time
   * from the same point.
   */
  final void pause() {
     stopMusic();
     pauseStamp = System.currentTimeMillis() - startTime;
     running = false;
  }

  /**
   * The order matters. Screen size comes before initBubbles. The world, camera and vertex arrays
   * must exist before setupBackground and createQuad. initObjects allocates the appearance array
   * and compositing mode that loadSpriteTextures fills in. The thread starts last, with gameState
   * already set to the menu.
   */
  final void start() {
     setFullScreenMode(true);
     screenWidth = getWidth();
     screenHeight = getHeight();
     offscreenImage = Image.createImage(screenWidth, screenHeight);
     Graphics graphics = offscreenImage.getGraphics();
     graphics.setColor(0);
     graphics.fillRect(0, 0, screenWidth, screenHeight);
     repaint();
     fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
     fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
     fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE);
     initBubbles();
     pauseStamp = 0L;
     hudLeftImage = loadImage("/l");
     hudRightImage = loadImage("/g");
     bubbleImageBottom = loadImage("/u0");
     bubbleImageMid = loadImage("/u1");
     bubbleImageTop = loadImage("/u2");
     playMusic("m");
     graphics3d = Graphics3D.getInstance();
     world = new World();
     camera = new Camera();
     world.addChild(camera);
     aspectWidth = getWidth();
     aspectHeight = getHeight();
     // A 60° vertical field of view, with the aspect taken from the screen and clip planes at 0.1
     // and 1000.
     camera.setPerspective(60.0F, aspectWidth / aspectHeight, 0.1F, 1000.0F);
     screenWidth = getWidth();
     screenHeight = getHeight();
     centerX = screenWidth >> 1;
     centerY = screenHeight >> 1;
     initVertexData();
     setupBackground();
     initObjects();
     loadSpriteTextures();
     setupFloor();
     initSineTables();
     detectLocale();
     gameState = stateMenu;
     resumeGame();
  }

  /**
   * Does nothing while musicEnabled is false, for example at volume 0. Otherwise it loads the
   * resource as MIDI and loops it forever (loop count -1) at musicVolume. I/O or media errors
   * return quietly, so the game continues without music.
   */
  final void playMusic(String file) {
     if (musicEnabled) {
        try {
           musicStream = getClass().getResourceAsStream("/" + file);
           musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
           musicPlayer.realize();
           musicPlayer.prefetch();
           musicPlayer.setLoopCount(-1);
           VolumeControl volumecontrol;
           if ((volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl")) != null)
              volumecontrol.setLevel(musicVolume);
           musicPlayer.start();
        } catch(IOException ioexception) {
           return;
        } catch(MediaException mediaexception) {
           return;
        }
     }
  }

  /**
   * Applies a level to the current player's VolumeControl. It is called from the options menu
   * right after musicVolume changes.
   */
  final void setMusicVolume(int level) {
     VolumeControl volumecontrol;
     if ((volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl")) != null)
        volumecontrol.setLevel(level);
  }

  /**
   * Stops, deallocates and closes the player and nulls the field, so the next playMusic builds a
   * new one. It then requests garbage collection to reclaim the player. Any exception is
   * swallowed.
   */
  final void stopMusic() {
     if (musicEnabled)
        try {
           if (musicPlayer != null) {
              musicPlayer.stop();
              musicPlayer.deallocate();
              musicPlayer.close();
              musicPlayer = null;
           }
           System.gc();
        } catch(Exception exception) {
           return;
        }
  }

  /**
   * removeBackdrop has just discarded the menu backdrop, so setupSky creates a new backdrop mesh
   * for play. Setting stateNextLevel sends run() through showLoadingScreen and then restartLevel
   * on the next two frames.
   */
  final void beginGame() {
     setupSky();
     levelIndex = 0;
     objectLives[playerIndex] = startingHealth;
     gameState = stateNextLevel;
  }

  /**
   * One black frame with music stopped. The next frame, in stateLoading, builds the level.
   */
  final void showLoadingScreen() {
     stopMusic();
     screenGraphics.setColor(0);
     screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
     gameState = stateLoading;
  }

  final void restartLevel() {
     playMusic("m");
     setupLevel();
  }

  /**
   * Resets the camera and floor, then spawns the six slots ahead of the camera. z is cameraZ + 600
   * + slot × 200 + 0..299; with cameraZ at -40, slot 0 lands at 560 to 859 and slot 5 at 1560 to
   * 1859. Slots 4 and 5 are bubbles, and 0 to 3 pick one of the four obstacle sequences at random.
   */
  final void setupLevel() {
     bubblesRemaining = 6 + levelIndex * 2;
     floorSegment = 0;
     floorMesh.setTranslation(0.0F, 0.0F, 400F);
     cameraX = 0;
     cameraZ = -40;
     cameraY = 10;
     cameraYaw = -180F;
     loadFloorTexture(levelIndex % 3);
     loadSkyTexture(levelIndex % 3);
     for (int slot = 0; slot < 6; slot++) {
        if (slot >= 4) {
           spawnObject(slot, bubbleBaseFrame, random.nextInt() % 30, 10, cameraZ + 600 + slot * 200 + Math.abs(random.nextInt() % 300), 1.0F, 1);
           continue;
        }
        spawnObject(slot, obstacleBaseFrames[Math.abs(random.nextInt() % 4)], random.nextInt() % 30, 10, cameraZ + 600 + slot * 200 + Math.abs(random.nextInt() % 300), 1.0F, 1);
     }

     // Layers set render order, lowest first: backdrop 1, floor 2, and sprites from 4 up (set in
     // updateGame). The sky and floor are therefore always behind the sprites.
     backdropAppearance.setLayer(1);
     floorAppearance.setLayer(2);
     backdropMesh.setRenderingEnable(true);
     floorMesh.setRenderingEnable(true);
     // The player starts at alpha 0 and keeps the lives it already has. updateGame raises alpha by
     // 0.025 per frame, so the level banner in drawHud shows for about 39 frames.
     spawnObject(playerIndex, playerBaseFrame, 0, 10, 0, 0.0F, objectLives[playerIndex]);
     gameState = stateGame;
  }

  /**
   * Rotating 90° about -x lays the 2×2 quad flat in the xz plane, and scaling by 500 makes it 1000
   * units wide and deep. A texture-coordinate scale of 50 with repeat wrapping tiles the texture
   * 50 times, one tile every 20 units.
   */
  final void setupFloor() {
     Transform transform = new Transform();
     transform.postRotate(90F, -1F, 0.0F, 0.0F);
     transform.postScale(500F, 500F, 1.0F);
     floorMesh = createQuad(transform, 50F);
     floorAppearance = new Appearance();
     if (supportsPerspective()) {
        PolygonMode polygonmode = new PolygonMode();
        polygonmode.setPerspectiveCorrectionEnable(true);
        floorAppearance.setPolygonMode(polygonmode);
     }
     world.addChild(floorMesh);
  }

  /**
   * Returns null on any failure. The texture loaders check for null; the HUD and bubble images are
   * used as loaded.
   */
  final Image loadImage(String s) {
     Image image = null;
     try {
        image = Image.createImage(s);
     } catch(Exception exception) {}
     return image;
  }

  /**
   * i is levelIndex % 3. The appearance is attached even if the image is missing, so the floor
   * keeps its polygon mode and any earlier texture. Filtering is linear between mipmap levels and
   * nearest within the image.
   */
  final void loadFloorTexture(int i) {
     Texture2D texture2d = null;
     Image image;
     if ((image = loadImage("/f" + i)) != null) {
        Image2D image2d = new Image2D(Image2D.RGB, image);
        texture2d = new Texture2D(image2d);
        texture2d.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texture2d.setBlending(Texture2D.FUNC_REPLACE);
        texture2d.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
        floorAppearance.setTexture(0, texture2d);
     }
     floorMesh.setAppearance(0, floorAppearance);
  }

  /**
   * Places a sky quad 450 up and 500 ahead and scales its width to keep the picture's aspect. On a
   * 240×320 screen the width is 500 × (240/160) = 750. Each call makes a new mesh and appearance.
   */
  final void setupSky() {
     Transform transform = new Transform();
     transform.postTranslate(0.0F, 450F, 500F);
     transform.postScale(500F * (aspectWidth / (aspectHeight / 2.0F)), 500F, 1.0F);
     backdropMesh = createQuad(transform, 1.0F);
     backdropAppearance = new Appearance();
     world.addChild(backdropMesh);
  }

  /**
   * Same texture setup as the floor, using the level's sky image. The appearance is attached even
   * when no image loads.
   */
  final void loadSkyTexture(int i) {
     Image image;
     if ((image = loadImage("/b" + i)) != null) {
        Image2D image2d = new Image2D(Image2D.RGB, image);
        Texture2D texture2d = new Texture2D(image2d);
        texture2d.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texture2d.setBlending(Texture2D.FUNC_REPLACE);
        texture2d.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
        backdropAppearance.setTexture(0, texture2d);
     }
     backdropMesh.setAppearance(0, backdropAppearance);
  }

  /**
   * Builds the menu view: a black clear color and a textured quad scaled to the screen, placed
   * just ahead of a camera at the origin facing +z. On 240×320 the scale is 1.875 by 2.5 and z =
   * max(3.28, 4.375) = 4.375. Every return to the menu calls this again, and it also resets the
   * camera.
   */
  final void setupBackground() {
     background = new Background();
     background.setColor(0);
     Transform transform = new Transform();
     transform.postScale(aspectWidth / 128F, aspectHeight / 128F, 1.0F);
     backdropMesh = createQuad(transform, 1.0F);
     backdropAppearance = new Appearance();
     if (supportsPerspective()) {
        PolygonMode polygonmode = new PolygonMode();
        polygonmode.setPerspectiveCorrectionEnable(true);
        backdropAppearance.setPolygonMode(polygonmode);
     }
     loadBackgroundTexture();
     world.addChild(backdropMesh);
     world.setBackground(background);
     camera.setOrientation(-180F, 0.0F, 1.0F, 0.0F);
     camera.setTranslation(0.0F, 0.0F, 0.0F);
     world.setActiveCamera(camera);
     backdropMesh.setRenderingEnable(true);
     backdropMesh.setTranslation(0.0F, 0.0F, Math.max(aspectWidth * 1.75F / 128F, aspectHeight * 1.75F / 128F));
  }

  /**
   * Detaches the menu backdrop from the world before a game starts. The field is null until
   * setupSky assigns it.
   */
  final void removeBackdrop() {
     backdropMesh.setRenderingEnable(false);
     world.removeChild(backdropMesh);
     backdropMesh = null;
  }

  /**
   * Same texture setup as the level textures, for the menu backdrop image.
   */
  final void loadBackgroundTexture() {
     Image image;
     if ((image = loadImage("/t")) != null) {
        Image2D image2d = new Image2D(Image2D.RGB, image);
        Texture2D texture2d = new Texture2D(image2d);
        texture2d.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texture2d.setBlending(Texture2D.FUNC_REPLACE);
        texture2d.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
        backdropAppearance.setTexture(0, texture2d);
     }
     backdropMesh.setAppearance(0, backdropAppearance);
  }

  /**
   * Draws four items stacked downward from top, each line being the font height plus 2, anchored
   * by horizontal centre and top (17). It draws over the frame that run() has already rendered,
   * then handles input: UP and DOWN stay within 1..4, and FIRE acts on the selected item.
   */
  final void updateMainMenu() {
     int height = (fontSmall.getHeight() + 2) * 4;
     int top = centerY - (height >> 1);
     if (menuIndex == 1) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + menuNewGameLabels[languageIndex] + " >", fontSmall, 0, 16776960, centerX, top, 17);
     } else
        drawOutlinedText(menuNewGameLabels[languageIndex], fontSmall, 0, 16777215, centerX, top, 17);
     if (menuIndex == 2) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + menuOptionsLabels[languageIndex] + " >", fontSmall, 0, 16776960, centerX, top + fontSmall.getHeight() + 2, 17);
     } else
        drawOutlinedText(menuOptionsLabels[languageIndex], fontSmall, 0, 16777215, centerX, top + fontSmall.getHeight() + 2, 17);
     if (menuIndex == 3) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + menuInfoLabels[languageIndex] + " >", fontSmall, 0, 16776960, centerX, top + (fontSmall.getHeight() + 2) * 2, 17);
     } else
        drawOutlinedText(menuInfoLabels[languageIndex], fontSmall, 0, 16777215, centerX, top + (fontSmall.getHeight() + 2) * 2, 17);
     if (menuIndex == 4) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + menuExitLabels[languageIndex] + " >", fontSmall, 0, 16776960, centerX, top + (fontSmall.getHeight() + 2) * 3, 17);
     } else
        drawOutlinedText(menuExitLabels[languageIndex], fontSmall, 0, 16777215, centerX, top + (fontSmall.getHeight() + 2) * 3, 17);
     blinkCounter %= 10;
     if (keyHeld) {
        if (pendingAction == UP && menuIndex > 1) {
           pendingAction = 0;
           menuIndex--;
           return;
        }
        if (pendingAction == DOWN && menuIndex < 4) {
           pendingAction = 0;
           menuIndex++;
           return;
        }
        // The game needs the menu backdrop gone before beginGame creates the sky quad.
        if (pendingAction == FIRE && menuIndex == 1) {
           pendingAction = 0;
           removeBackdrop();
           beginGame();
           return;
        }
        if (pendingAction == FIRE && menuIndex == 2) {
           pendingAction = 0;
           gameState = stateOptions;
           return;
        }
        if (pendingAction == FIRE && menuIndex == 3) {
           pendingAction = 0;
           gameState = stateControls;
           return;
        }
        if (pendingAction == FIRE && menuIndex == 4) {
           pendingAction = 0;
           midlet.exit();
           return;
        }
     }
  }

  /**
   * Clears the screen and draws five entries, each with its own color pair. Each FIRE on an entry
   * cycles its setting and rewrites the shown label arrays in place, so the text follows the
   * setting in every language.
   */
  final void updateOptionsMenu() {
     int height = (fontSmall.getHeight() + 2) * 4;
     int top = centerY - (height >> 1);
     screenGraphics.setColor(0);
     screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
     if (optionsIndex == 1) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + difficultyMenuLabels[languageIndex] + " >", fontSmall, 0, 16776960, centerX, top + 2, 17);
     } else
        drawOutlinedText(difficultyMenuLabels[languageIndex], fontSmall, 8323072, 16777215, centerX, top + 2, 17);
     if (optionsIndex == 2) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + vibrationLabels[languageIndex] + " >", fontSmall, 0, 16776960, centerX, top + fontSmall.getHeight() + 2, 17);
     } else
        drawOutlinedText(vibrationLabels[languageIndex], fontSmall, 8323072, 16777215, centerX, top + fontSmall.getHeight() + 2, 17);
     if (optionsIndex == 3) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + volumeMenuLabels[languageIndex] + " >", fontSmall, 0, 16776960, centerX, top + (fontSmall.getHeight() + 2) * 2, 17);
     } else
        drawOutlinedText(volumeMenuLabels[languageIndex], fontSmall, 8323072, 16777215, centerX, top + (fontSmall.getHeight() + 2) * 2, 17);
     if (optionsIndex == 4) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + languageLabels[languageIndex] + " >", fontSmall, 0, 16776960, centerX, top + (fontSmall.getHeight() + 2) * 3, 17);
     } else
        drawOutlinedText(languageLabels[languageIndex], fontSmall, 8323072, 16777215, centerX, top + (fontSmall.getHeight() + 2) * 3, 17);
     if (optionsIndex == 5) {
        if (blinkCounter++ > 5)
           drawOutlinedText("< " + backLabels[languageIndex] + " >", fontSmall, 0, 65535, centerX, top + (fontSmall.getHeight() + 2) * 4, 17);
     } else
        drawOutlinedText(backLabels[languageIndex], fontSmall, 32639, 65535, centerX, top + (fontSmall.getHeight() + 2) * 4, 17);
     blinkCounter %= 10;
     if (keyHeld) {
        if (pendingAction == UP && optionsIndex > 1) {
           pendingAction = 0;
           optionsIndex--;
           return;
        }
        if (pendingAction == DOWN && optionsIndex < 5) {
           pendingAction = 0;
           optionsIndex++;
           return;
        }
        if (pendingAction == FIRE && optionsIndex == 1) {
           // Cycles 1 → 2 → 0 → 1. Easy gives 4 lives, +1 per level and 35 ms frames. Medium gives
           // 3, +1 and 25 ms. Hard gives 2, +0 and 15 ms.
           difficultyIndex = (difficultyIndex + 1) % 3;
           if (difficultyIndex == 0) {
              for (int k = 0; k < 6; k++)
                 difficultyMenuLabels[k] = difficultyEasyLabels[k];
              startingHealth = 4;
              healthStep = 1;
              frameDelay = 35;
           } else if (difficultyIndex == 1) {
              for (int k = 0; k < 6; k++)
                 difficultyMenuLabels[k] = difficultyMediumLabels[k];
              startingHealth = 3;
              healthStep = 1;
              frameDelay = 25;
           } else {
              for (int k = 0; k < 6; k++)
                 difficultyMenuLabels[k] = difficultyHardLabels[k];
              startingHealth = 2;
              healthStep = 0;
              frameDelay = 15;
           }
           pendingAction = 0;
           return;
        }
        if (pendingAction == FIRE && optionsIndex == 2) {
           vibrationIndex = (vibrationIndex + 1) % 2;
           if (vibrationIndex == 0) {
              for (int k = 0; k < 6; k++)
                 vibrationLabels[k] = vibrationOnLabels[k];
              vibrationEnabled = true;
           } else {
              for (int k = 0; k < 6; k++)
                 vibrationLabels[k] = vibrationOffLabels[k];
              vibrationEnabled = false;
           }
           pendingAction = 0;
           return;
        }
        if (pendingAction == FIRE && optionsIndex == 3) {
           // Level 0 sets musicEnabled false after muting, so later playMusic and stopMusic calls
           // do nothing until a non-zero level is chosen again.
           volumeIndex = (volumeIndex + 1) % 4;
           if (volumeIndex == 0) {
              for (int k = 0; k < 6; k++)
                 volumeMenuLabels[k] = volumeZeroLabels[k];
              musicVolume = 0;
              setMusicVolume(musicVolume);
              musicEnabled = false;
           } else if (volumeIndex == 1) {
              for (int k = 0; k < 6; k++)
                 volumeMenuLabels[k] = volumeOneLabels[k];
              musicVolume = 30;
              setMusicVolume(musicVolume);
              musicEnabled = true;
           } else if (volumeIndex == 2) {
              for (int k = 0; k < 6; k++)
                 volumeMenuLabels[k] = volumeTwoLabels[k];
              musicVolume = 60;
              setMusicVolume(musicVolume);
              musicEnabled = true;
           } else {
              for (int k = 0; k < 6; k++)
                 volumeMenuLabels[k] = volumeThreeLabels[k];
              musicVolume = 90;
              setMusicVolume(musicVolume);
              musicEnabled = true;
           }
           pendingAction = 0;
           return;
        }
        if (pendingAction == FIRE && optionsIndex == 4) {
           languageIndex = (languageIndex + 1) % 6;
           pendingAction = 0;
           return;
        }
        if (pendingAction == FIRE && optionsIndex == 5) {
           pendingAction = 0;
           gameState = stateMenu;
           return;
        }
     }
  }

  /**
   * A static page with no cursor. Only FIRE, while the key is held, returns to the main menu.
   */
  final void updateControlsMenu() {
     int height = (fontSmall.getHeight() + 2) * 4;
     int top = centerY - (height >> 1);
     screenGraphics.setColor(0);
     screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
     drawOutlinedText(controlsTitleLabels[languageIndex], fontSmall, 8355663, 16777087, centerX, top - fontSmall.getHeight() - 4, 17);
     drawOutlinedText(leftKeyLabels[languageIndex], fontSmall, 8323072, 16777215, centerX, top + 3, 17);
     drawOutlinedText(rightKeyLabels[languageIndex], fontSmall, 8323072, 16777215, centerX, top + fontSmall.getHeight() + 3, 17);
     drawOutlinedText("© www.studio.example", fontSmall, 32512, 65280, centerX, top + (fontSmall.getHeight() + 2) * 3 + 3, 17);
     if (keyHeld && pendingAction == FIRE) {
        pendingAction = 0;
        gameState = stateMenu;
     }
  }

  /**
   * Shown after level 12. The frame when timeoutCounter reaches 300, or a FIRE press (keyHeld is
   * not checked here), hides every 3D mesh, restarts the music and rebuilds the menu backdrop.
   */
  final void updateEndScreen() {
     screenGraphics.setColor(20351);
     screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
     drawOutlinedText(congratulationsLabels[languageIndex], fontLarge, 16777215, 5177471, centerX, centerY - fontLarge.getHeight(), 17);
     drawOutlinedText(completedLabels[languageIndex], fontSmall, 16776960, 16711680, centerX, centerY + fontSmall.getHeight(), 17);
     if (timeoutCounter++ == 300 || pendingAction == FIRE) {
        timeoutCounter = 0;
        pendingAction = 0;
        gameState = stateMenu;
        backdropMesh.setRenderingEnable(false);
        floorMesh.setRenderingEnable(false);
        for (int i = 0; i < objectCount; i++)
          objectMeshes[i].setRenderingEnable(false);
        playMusic("m");
        setupBackground();
     }
  }

  /**
   * Keeps only the language part of the platform locale, so "fr-FR" becomes "fr" and maps to index
   * 5. Any language not listed falls back to 0.
   */
  final void detectLocale() {
     String string;
     if ((string = System.getProperty("microedition.locale")).indexOf('-') != -1)
        string = string.substring(0, string.indexOf('-'));
     if (string.compareTo("en") == 0) {
        languageIndex = 0;
        return;
     }
     if (string.compareTo("it") == 0) {
        languageIndex = 1;
        return;
     }
     if (string.compareTo("de") == 0) {
        languageIndex = 2;
        return;
     }
     if (string.compareTo("es") == 0) {
        languageIndex = 3;
        return;
     }
     if (string.compareTo("pt") == 0) {
        languageIndex = 4;
        return;
     }
     if (string.compareTo("fr") == 0) {
        languageIndex = 5;
        return;
     } else {
        languageIndex = 0;
        return;
     }
  }

  /**
   * Drawn over the frozen game frame, since run() renders the scene and HUD first and never calls
   * updateGame in this state. The box width fits the exit label plus four characters. Its
   * highlighted row blinks on 2 of every 6 frames (old values 4 and 5).
   */
  final void drawQuitDialog() {
     int boxWidth = fontSmall.stringWidth("xxxx" + menuExitLabels[languageIndex]);
     int boxHeight = (fontSmall.getHeight() + 2) * 3;
     int left = centerX - (boxWidth >> 1);
     int top = centerY - (boxHeight >> 1);
     screenGraphics.setColor(0);
     screenGraphics.drawRect(left, top - 3, boxWidth, boxHeight - 1);
     screenGraphics.setColor(5177471);
     screenGraphics.fillRect(left + 1, top + 1 - 3, boxWidth - 1, (boxHeight >> 1) - 1 - 3);
     drawOutlinedText(menuExitLabels[languageIndex], fontSmall, 0, 16777215, centerX, top, 17);
     screenGraphics.setColor(16777215);
     screenGraphics.fillRect(left + 1, top + fontSmall.getHeight() + 2 - 3, boxWidth - 1, boxHeight - 3 - fontSmall.getHeight());
     screenGraphics.setFont(fontSmall);
     screenGraphics.setColor(0);
     if (confirmIndex == 0) {
        if (blinkCounter++ > 3)
           screenGraphics.drawString(noLabels[languageIndex], centerX, top + fontSmall.getHeight(), 17);
     } else
        screenGraphics.drawString(noLabels[languageIndex], centerX, top + fontSmall.getHeight(), 17);
     if (confirmIndex == 1) {
        if (blinkCounter++ > 3)
           screenGraphics.drawString(yesLabels[languageIndex], centerX, top + fontSmall.getHeight() * 2, 17);
     } else
        screenGraphics.drawString(yesLabels[languageIndex], centerX, top + fontSmall.getHeight() * 2, 17);
     blinkCounter %= 6;
     if (keyHeld) {
        if (pendingAction == UP && confirmIndex > 0) {
           pendingAction = 0;
           confirmIndex--;
           return;
        }
        if (pendingAction == DOWN && confirmIndex < 1) {
           pendingAction = 0;
           confirmIndex++;
           return;
        }
        // The first row resumes play with no other state changed.
        if (pendingAction == FIRE && confirmIndex == 0) {
           pendingAction = 0;
           gameState = stateGame;
           return;
        }
        // The second row tears down the level the same way the round-end and ending screens do.
        if (pendingAction == FIRE && confirmIndex == 1) {
           pendingAction = 0;
           gameState = stateMenu;
           backdropMesh.setRenderingEnable(false);
           floorMesh.setRenderingEnable(false);
           for (int k = 0; k < objectCount; k++)
             objectMeshes[k].setRenderingEnable(false);
           stopMusic();
           playMusic("m");
           setupBackground();
           return;
        }
     }
  }

  /**
   * Runs only when the player is not in the hit state. With the camera turned 180°, raising x
   * moves the player left on screen. While the player is inside cameraX ± 20, every obstacle and
   * bubble shifts twice as far the other way. Both the movement and the shift are cast to int, one
   * unit per frame at moveSpeed 1.
   */
  final void updatePlayerMotion() {
     objectBaseFrame[playerIndex] = playerBaseFrame;
     // Sinks the player and camera together, one unit per frame, until the player's y reaches
     // moveThreshold.
     if (objectY[playerIndex] > moveThreshold) {
        cameraY = (int)(cameraY - moveSpeed);
        objectY[playerIndex] = (int)(objectY[playerIndex] - moveSpeed);
     }
     if (keyHeld) {
        if (pendingAction == LEFT) {
           if (objectX[playerIndex] < cameraX + rangeRight) {
              objectX[playerIndex] = (int)(objectX[playerIndex] + moveSpeed);
              for (int i = 0; i < 6; i++)
                 objectX[i] = (int)(objectX[i] - moveSpeed * 2.0F);
           }
           return;
        }
        if (pendingAction == RIGHT) {
           if (objectX[playerIndex] > cameraX - rangeLeft) {
              objectX[playerIndex] = (int)(objectX[playerIndex] - moveSpeed);
              for (int i = 0; i < 6; i++)
                 objectX[i] = (int)(objectX[i] + moveSpeed * 2.0F);
           }
           return;
        }
        // A soft-key press during play opens the quit dialog. pendingAction is left as it is, and
        // the dialog's handler reacts only to UP, DOWN and FIRE.
        if (pendingAction == softKeyAction) {
           gameState = stateQuitConfirm;
           return;
        }
     }
  }

  /**
   * Rebuilds the camera pose each frame from its position and yaw, then rolls it about z by -8°
   * per unit of player x. At x = 5 the roll is -40°. In the round-end state it also counts 100
   * frames and then returns to the menu.
   */
  final void updateCamera() {
     if (gameState == stateRoundEnd) {
        orientTimer++;
        camera.setOrientation(cameraYaw, 0.0F, 1.0F, 0.0F);
        camera.setTranslation(cameraX, cameraY, cameraZ);
        camera.postRotate(-(objectX[playerIndex] * 8), 0.0F, 0.0F, 1.0F);
        if (orientTimer == 100) {
           pendingAction = 0;
           orientTimer = 0;
           stopMusic();
           backdropMesh.setRenderingEnable(false);
           floorMesh.setRenderingEnable(false);
           for (int i = 0; i < objectCount; i++)
             objectMeshes[i].setRenderingEnable(false);
           playMusic("m");
           setupBackground();
           gameState = stateMenu;
        }
     } else {
        camera.setOrientation(cameraYaw, 0.0F, 1.0F, 0.0F);
        camera.setTranslation(cameraX, cameraY, cameraZ);
        camera.postRotate(-(objectX[playerIndex] * 8), 0.0F, 0.0F, 1.0F);
     }
  }

  /**
   * The level banner shows while the player fades in (alpha below 0.975), and the game-over text
   * shows in the round-end state. Lives are drawn next to the left image, anchored top-left (20).
   * The bubble count is drawn left of the right image, anchored top-right (24).
   */
  final void drawHud() {
     if (objectAlpha[playerIndex] < 0.975F) {
        drawOutlinedText(levelLabels[languageIndex] + (levelIndex + 1), fontMedium, 0, 16776960, screenWidth >> 1, screenHeight >> 2, 17);
        screenGraphics.setFont(fontSmall);
     } else if (gameState == stateRoundEnd) {
        drawOutlinedText(gameOverLabels[languageIndex], fontMedium, 0, 16744192, screenWidth >> 1, (screenHeight >> 1) - (fontMedium.getHeight() >> 1), 17);
        screenGraphics.setFont(fontSmall);
     }
     screenGraphics.drawImage(hudLeftImage, 0, 0, 20);
     drawOutlinedText(String.valueOf(objectLives[playerIndex]), fontMedium, 0, 16768768, hudLeftImage.getWidth()+2, 2, 20);
     drawOutlinedText(String.valueOf(bubblesRemaining), fontMedium, 0, 14614783, screenWidth - hudRightImage.getWidth()-2, 2, 24);
     screenGraphics.drawImage(hudRightImage, screenWidth - hudRightImage.getWidth(), 0, 20);
  }

  /**
   * releaseTarget runs in finally, and only if the bind succeeded, so an exception while animating
   * or rendering never leaves Graphics3D bound to the screen.
   */
  final void renderScene() {
     boolean bound = false;
     try {
        graphics3d.bindTarget(screenGraphics);
        bound = true;
        world.animate((int)(System.currentTimeMillis() - startTime));
        graphics3d.render(world);
     } finally {
        if (bound)
           graphics3d.releaseTarget();
     }
  }

  /**
   * Box-overlap test for two active slots. Each box spans x from x−20+insetX to x−insetX and y
   * from y+insetY to y+20−insetY, matching the 20-unit quads. For example, a player at (0,10) with
   * insets 4,2 covers x −16..−4 and y 12..28, and an obstacle at (10,10) with insets 2,2 covers x
   * −8..8, so the two overlap.
   */
  final boolean collidesWith(int first, int second, int firstInsetX, int firstInsetY, int secondInsetX, int secondInsetY) {
     if (objectState[first] == objActive && objectState[second] == objActive) {
        int firstLimitX = objectX[first] - 20 + firstInsetX;
        int secondLimitX = objectX[second] - 20 + secondInsetX;
        int firstLimitY = objectY[first] + 20 - firstInsetY;
        int secondLimitY = objectY[second] + 20 - secondInsetY;
        if (secondLimitX > objectX[first] - firstInsetX) 
           return false;
        else if (objectX[second] - secondInsetX < firstLimitX) 
           return false;
        else if (secondLimitY < objectY[first] + firstInsetY) 
           return false;
        else if (objectY[second] + secondInsetY > firstLimitY)
           return false;
        else 
            return true;
     } else 
       return false;
  }

  /**
   * The order is fixed: move the camera and floor, steer, advance the player, recycle and collide,
   * then sort and animate, and set the camera last so it matches the positions of this frame.
   */
  final void updateGame() {
     // Keeps the sky quad 500 units ahead of the camera so it never comes closer.
     backdropMesh.setTranslation(0.0F, 0.0F, cameraZ + 500);
     cameraZ += moveStep;
     // Re-places the floor 400 ahead of the camera whenever cameraZ crosses a multiple of 100. One
     // texture tile is 20 units, so a 100-unit jump moves exactly five tiles and cannot be seen.
     if (cameraZ % 100 == 0) {
        floorMesh.setTranslation(0.0F, 0.0F, 400 + 100 * floorSegment);
        floorSegment++;
     }
     if (objectState[playerIndex] != objHit)
        updatePlayerMotion();
     objectZ[playerIndex] += moveStep;
     if (objectAlpha[playerIndex] < 0.975F)
        objectAlpha[playerIndex] += 0.025F;
     updateObjectSpawns();
     checkCollisions();
     int j;
     // Collected bubbles drift up 2 and away 8 per frame, pulling ahead of the camera's 4. Once y
     // passes 300 (about 146 frames from y 9 or 10), a bubble switches to hit so it can finish and
     // go idle.
     for (j = 4; j < 6; j++) {
        if (objectY[j] > 300)
           objectState[j] = objHit;
        if (objectState[j] == objDying) {
           objectY[j] += 2;
           objectZ[j] += 8;
        }
     }
     // Sorting by z puts the nearest slot at j = 0, which gets layer 10, and the farthest at j =
     // 6, which gets layer 4. Far sprites are then drawn first, so alpha blending layers
     // correctly. The layer goes on the appearance for the frame that updateObjectAnim will attach
     // this same frame.
     for (j = 0; j < objectCount; j++) {
        objectOrder[j] = j;
        objectDepth[j] = objectZ[j];
     }
     sortByDepth();
     for (j = 0; j < objectCount; j++)
        spriteAppearances[frameSequence[objectBaseFrame[objectOrder[j]] + objectFrame[objectOrder[j]]]].setLayer(3 + objectCount - j);
     for (j = 0; j < 6; j++) {
        if (objectState[j] == objActive) {
           updateObjectAnim(j);
           continue;
        }
        if (objectState[j] == objDying) {
           if (j < 4) {
              objectTimer[j]++;
              if (objectTimer[j] % 2 == 0)
                 objectMeshes[j].setRenderingEnable(true);
              else
                 objectMeshes[j].setRenderingEnable(false);
           }
           updateObjectAnim(j);
        } else if (objectState[j] == objHit) {
           // A hit obstacle turns half-transparent once it is behind the player. When its sequence
           // wraps, the slot is hidden and idle until updateObjectSpawns reuses it.
           if (objectZ[j] < objectZ[playerIndex])
              objectAlpha[j] = 0.5F;
           if (updateObjectAnim(j)) {
              objectState[j] = objIdle;
              objectMeshes[j].setRenderingEnable(false);
           }
        }
     }
     if (objectState[playerIndex] == objActive)
        updateObjectAnim(playerIndex);
     else if (objectState[playerIndex] == objHit) {
        // The last death animation has finished, so the round ends. updateCamera then counts 100
        // frames before returning to the menu.
        if (updateObjectAnim(playerIndex)) {
           pendingAction = 0;
           gameState = stateRoundEnd;
           objectState[playerIndex] = objIdle;
           objectMeshes[playerIndex].setRenderingEnable(false);
        }
     } else if (objectState[playerIndex] == objDying) {
        // The player blinks on alternate frames. objectTimer starts at 1 in checkCollisions, so
        // after 15 more frames it reaches 16 and the player is active again, unless its lives have
        // reached 0, which switches it to the hit animation instead.
        objectTimer[playerIndex]++;
        if (objectTimer[playerIndex] % 2 == 0)
           objectMeshes[playerIndex].setRenderingEnable(true);
        else
           objectMeshes[playerIndex].setRenderingEnable(false);
        updateObjectAnim(playerIndex);
        if (objectLives[playerIndex] == 0) {
           objectState[playerIndex] = objHit;
           objectFrame[playerIndex] = 0;
        } else if (objectTimer[playerIndex] == 16) {
           objectMeshes[playerIndex].setRenderingEnable(true);
           objectTimer[playerIndex] = 0;
           objectFrame[playerIndex] = 0;
           objectBaseFrame[playerIndex] = playerBaseFrame;
           objectState[playerIndex] = objActive;
        }
     }
     updateCamera();
  }

  /**
   * Each slot moves toward the camera by 6 + levelIndex per frame, capped at 10: level 2 gives 8
   * and level 4 onward gives 10. A slot more than 100 behind the camera is respawned active at
   * cameraZ + 600 − 10 × level + 0..299. Slots that are idle, hit or dying come back this way too.
   */
  final void updateObjectSpawns() {
     for (int i = 0; i < 6; i++) {
        int speed = 6 + levelIndex;
        if (speed > 10) speed = 10;
        objectZ[i] -= speed;
        if (objectZ[i] < cameraZ - 100) {
           objectZ[i] = cameraZ + (500 + (100 - levelIndex * 10)) + Math.abs(random.nextInt() % 300);
           if (i >= 4)
              spawnObject(i, bubbleBaseFrame, random.nextInt() % 30, 10, objectZ[i], 1.0F, 1);
           else
              spawnObject(i, obstacleBaseFrames[Math.abs(random.nextInt() % 4)], random.nextInt() % 30, 10, objectZ[i], 1.0F, 1);
        }
     }
  }

  /**
   * Only slots within 8 units of the player's z are box-tested, with insets 4,2 for the player and
   * 2,2 for the other slot. An obstacle hit costs a life, starts the player's blink and vibrates
   * for 20 ms when enabled. A bubble counts down bubblesRemaining.
   */
  final void checkCollisions() {
     for (int i = 0; i < 4; i++) {
        if (objectZ[i] > objectZ[playerIndex] - 8 && objectZ[i] < objectZ[playerIndex] + 8 && collidesWith(playerIndex, i, 4, 2, 2, 2)) {
           objectState[i] = objHit;
           objectState[playerIndex] = objDying;
           objectTimer[playerIndex] = 1;
           objectLives[playerIndex]--;
           if (objectLives[playerIndex] == -1) {
              stopMusic();
              gameState = stateRoundEnd;
           }
           objectAlpha[i] = 0.5F;
           if (vibrationEnabled)
              Display.getDisplay(midlet).vibrate(20);
        }
     }
     for (int i = 4; i < 6; i++) {
        if (objectZ[i] > objectZ[playerIndex] - 8 && objectZ[i] < objectZ[playerIndex] + 8 && collidesWith(playerIndex, i, 4, 2, 2, 2)) {
           objectState[i] = objDying;
           bubblesRemaining--;
           // The last bubble of a level either finishes the game, once levelIndex reaches 12, or
           // sends run() through the loading screen into the next level. The early return skips
           // the rest of the bubble slots for this frame.
           if (bubblesRemaining == 0) {
              if (++levelIndex == 12) {
                 pendingAction = 0;
                 stopMusic();
                 gameState = stateEnding;
                 return;
              }
              // The difficulty's lives per level are added to those in play.
              objectLives[playerIndex] += healthStep;
              gameState = stateNextLevel;
           }
           objectAlpha[i] = 0.5F;
        }
     }
  }

  /**
   * Runs on the game thread. Nothing updates while the canvas is hidden, but the loop keeps pacing
   * itself. The wait sits in a block synchronized on this because Object.wait needs the monitor.
   * An exception only abandons the current frame, and the loop then continues.
   */
  public final void run() {
     screenGraphics = getGraphics();
     while (running && gameThread == Thread.currentThread()) {
        try {
           long frameStart = System.currentTimeMillis();
           if (isShown()) {
              // The menu renders the 3D backdrop first, then draws its text and the rising bubbles
              // on top.
              if (gameState == stateMenu) {
                 renderScene();
                 updateMainMenu();
                 updateBubbles();
              } else if (gameState == stateOptions)
                 updateOptionsMenu();
              else if (gameState == stateControls)
                 updateControlsMenu();
              else if (gameState == stateNextLevel)
                 showLoadingScreen();
              else if (gameState == stateLoading)
                 restartLevel();
              else if (gameState == stateGame) {
                 updateGame();
                 renderScene();
                 drawHud();
              } else if (gameState == stateQuitConfirm) {
                 renderScene();
                 drawHud();
                 drawQuitDialog();
              } else if (gameState == stateEnding)
                 updateEndScreen();
              else if (gameState == stateRoundEnd) {
                 updateGame();
                 renderScene();
                 drawHud();
              }
              flushGraphics();
           }
           long elapsed;
           if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
              synchronized (this) {
                 wait(frameDelay - elapsed);
              }
              continue;
           }
           Thread.yield();
        } catch(Exception e) {
           continue;
        }
     }
  }

  // Bubble sort of the draw order by depth
  final void sortByDepth() {
     // Sorts by ascending z. Entries swap only when strictly greater, so equal depths keep slot
     // order. With 7 entries this is at most 21 comparisons.
     for (int i = objectCount - 1; i > 0; i--) {
        for (int k = 0; k < i; k++) {
           if (objectDepth[k] > objectDepth[k + 1])
              swapObjects(k, k + 1);
        }
     }
  }

  /**
   * Swaps depth and slot number together so objectOrder stays aligned with objectDepth.
   */
  final void swapObjects(int first, int second) {
     int temp = objectDepth[first];
     objectDepth[first] = objectDepth[second];
     objectDepth[second] = temp;
     temp = objectOrder[first];
     objectOrder[first] = objectOrder[second];
     objectOrder[second] = temp;
  }

  /**
   * All seven meshes are built from one transform scaled by 10, which makes each quad 20×20, the
   * size collidesWith assumes. The compositing mode must exist before loadSpriteTextures attaches
   * it.
   */
  final void initObjects() {
     objectOrder = new int[objectCount];
     objectDepth = new int[objectCount];
     objectMeshes = new Mesh[objectCount];
     spriteAppearances = new Appearance[spriteCount];
     compositingMode = new CompositingMode();
     // This one mode, alpha blending, is shared by every sprite appearance.
     compositingMode.setBlending(CompositingMode.ALPHA);
     Transform transform = new Transform();
     transform.postScale(10F, 10F, 1.0F);
     for (int i = 0; i < objectCount; i++) {
        objectMeshes[i] = createQuad(transform, 1.0F);
        world.addChild(objectMeshes[i]);
     }
     objectX = new int[objectCount];
     objectY = new int[objectCount];
     objectZ = new int[objectCount];
     objectState = new int[objectCount];
     objectFrame = new int[objectCount];
     objectAlpha = new float[objectCount];
     objectTimer = new int[objectCount];
     objectLives = new int[objectCount];
     initSineTables();
  }

  /**
   * Sprite images load as RGBA with clamped edges and modulate blending, so transparent pixels
   * stay transparent and the mesh alpha factor (objectAlpha) scales the sprite's opacity. A
   * missing image leaves that appearance untextured.
   */
  final void loadSpriteTextures() {
     for (int i = 0; i < spriteCount; i++) {
        spriteAppearances[i] = new Appearance();
        spriteAppearances[i].setCompositingMode(compositingMode);
        Image image;
        if ((image = loadImage("/s" + i)) != null) {
           Image2D image2d = new Image2D(Image2D.RGBA, image);
           Texture2D texture2d = new Texture2D(image2d);
           texture2d.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
           texture2d.setBlending(Texture2D.FUNC_MODULATE);
           spriteAppearances[i].setTexture(0, texture2d);
        }
     }
  }

  // Shows the current frame; returns true when the sequence wraps around
  final boolean updateObjectAnim(int i) {
     // The entry after the current one decides whether the sequence wraps, so every sequence in
     // frameSequence must end in -1. The bubble sequence (base 10) has a -1 right after its single
     // sprite, so it wraps and returns true on every call. The player's sequence wraps after 8
     // frames.
     int sequenceIndex = objectBaseFrame[i] + objectFrame[i];
     objectMeshes[i].setAlphaFactor(objectAlpha[i]);
     objectMeshes[i].setAppearance(0, spriteAppearances[frameSequence[sequenceIndex]]);
     objectMeshes[i].setTranslation(objectX[i], objectY[i], objectZ[i]);
     objectFrame[i]++;
     if (frameSequence[sequenceIndex + 1] == -1) {
        objectFrame[i] = 0;
        return true;
     }
     return false;
  }

  /**
   * Entry k pairs a cosine for waveX with a sine for waveY. At k = 0, waveX is 255 × 30 >> 8 = 29
   * and waveY is 30 + 0 = 30.
   */
  final void initSineTables() {
     waveX = new int[256];
     waveY = new int[256];
     waveStep = new int[256];
     int offsetX = 0;
     int offsetY = 0;
     for (int k = 0; k < 256; k++) {
        int cosIndex = (k + 64 + 256) % 256;
        int sinIndex = (k + 256) % 256;
        waveX[k] = sineTable[cosIndex] * 30 >> 8;
        waveY[k] = 30 + (sineTable[sinIndex] * 20 >> 8);
        if (k < 32)
           waveStep[k] = -4;
        else
           waveStep[k] = 8;
     }
  }

  /**
   * Resets every per-slot value, marks the slot active and makes its mesh visible. The sequence
   * restarts at frame 0 of baseFrame.
   */
  final void spawnObject(int i, int baseFrame, int x, int y, int z, float alpha, int lives) {
     objectBaseFrame[i] = baseFrame;
     objectX[i] = x;
     objectY[i] = y;
     objectZ[i] = z;
     objectAlpha[i] = alpha;
     objectLives[i] = lives;
     objectTimer[i] = 0;
     objectFrame[i] = 0;
     objectState[i] = objActive;
     objectMeshes[i].setRenderingEnable(true);
  }

  /**
   * Both vertex arrays use 2-byte components to match the short data: 4 vertices of 3 coordinates
   * and 4 texture pairs of 2. The index buffer uses the four 3-index strips.
   */
  final void initVertexData() {
     vertexPositions = new VertexArray(vertexPositionsData.length / 3, 3, 2);
     vertexPositions.set(0, vertexPositionsData.length / 3, vertexPositionsData);
     texCoords = new VertexArray(texCoordsData.length / 2, 2, 2);
     texCoords.set(0, texCoordsData.length / 2, texCoordsData);
     stripIndices = new TriangleStripArray(stripIndexData, stripLengths);
  }

  /**
   * Each mesh gets its own VertexBuffer but shares the vertex arrays and index buffer. The f
   * argument scales the texture coordinates, which is how the floor tiles 50 times. The mesh has
   * no appearance until a loader or updateObjectAnim sets one.
   */
  final Mesh createQuad(Transform transform, float f) {
     VertexBuffer vertexbuffer = new VertexBuffer();
     vertexbuffer.setPositions(vertexPositions, 1.0F, null);
     vertexbuffer.setTexCoords(0, texCoords, f, null);
     Mesh mesh = new Mesh(vertexbuffer, stripIndices, null);
     mesh.setTransform(transform);
     return mesh;
  }

  /**
   * Reads the supportPerspectiveCorrection property that Graphics3D reports. The floor and menu
   * backdrop enable perspective correction only when it is true.
   */
  final boolean supportsPerspective() {
     Hashtable hashtable = Graphics3D.getProperties();
     return ((Boolean)hashtable.get("supportPerspectiveCorrection")).booleanValue();
  }

  /**
   * Splits bubbleCount bubbles into two columns with different speed ranges. On a 240-pixel-wide
   * screen the left column sits at 15..104 and the right at 135..224. bubbleSplit is 3..17, and
   * the left column gets either bubbleSplit or the remainder. Each speed is 1 up to its column's
   * range (6 or 8).
   */
  final void initBubbles() {
     bubbleY = new int[bubbleMax];
     bubbleX = new int[bubbleMax];
     bubbleSpeed = new int[bubbleMax];
     bubblePhase = new int[bubbleMax];
     leftBubbleX = Math.abs(random.nextInt() % ((screenWidth >> 1) - (screenWidth >> 3))) + (screenWidth >> 4);
     bubbleSplit = Math.abs(random.nextInt() % (bubbleCount >> 1)) + (bubbleCount >> 3);
     if (Math.abs(random.nextInt() % 100) > 50) leftBubbleCount = bubbleSplit;
      else leftBubbleCount = bubbleCount - bubbleSplit;
     if (Math.abs(random.nextInt() % 100) > 50) {
        leftSpeedRange = bubbleBaseSpeed + 4;
        rightSpeedRange = bubbleBaseSpeed + 6;
     } else {
        leftSpeedRange = bubbleBaseSpeed + 6;
        rightSpeedRange = bubbleBaseSpeed + 4;
     }
     for (int i = 0; i < leftBubbleCount; i++) {
        bubbleY[i] = screenHeight;
        bubbleX[i] = leftBubbleX;
        bubbleSpeed[i] = Math.abs(random.nextInt() % leftSpeedRange) + 1;
        bubblePhase[i] = Math.abs(random.nextInt() % 16);
     }
     rightBubbleX = (screenWidth >> 1) + Math.abs(random.nextInt() % ((screenWidth >> 1) - (screenWidth >> 3))) + (screenWidth >> 4);
     for (int i = leftBubbleCount; i < bubbleCount; i++) {
        bubbleY[i] = screenHeight;
        bubbleX[i] = rightBubbleX;
        bubbleSpeed[i] = Math.abs(random.nextInt() % rightSpeedRange) + 1;
        bubblePhase[i] = Math.abs(random.nextInt() % 16);
     }
  }

  /**
   * Each bubble rises by its speed, sits right of its column by its speed, and sways with the
   * wobble table. Once it is 40 pixels above the top, it restarts at the bottom with a new speed.
   * The image depends on height: on a 320-pixel screen, above y 106 uses the top image, above 280
   * the middle one, and the rest the bottom one.
   */
  final void updateBubbles() {
     for (int i = 0; i < bubbleCount; i++) {
        bubbleY[i] -= bubbleSpeed[i];
        if (i < leftBubbleCount) bubbleX[i] = leftBubbleX + bubbleSpeed[i] + wobbleTable[bubblePhase[i] % 16];
         else bubbleX[i] = rightBubbleX + bubbleSpeed[i] + wobbleTable[bubblePhase[i] % 16];
        bubblePhase[i]++;
        if (bubbleY[i] < -40) {
           bubbleY[i] = screenHeight;
           if (i < leftBubbleCount) {
              bubbleX[i] = leftBubbleX;
              bubbleSpeed[i] = Math.abs(random.nextInt() % leftSpeedRange) + 1;
           } else {
              bubbleX[i] = rightBubbleX;
              bubbleSpeed[i] = Math.abs(random.nextInt() % rightSpeedRange) + 1;
           }
        }
        if (bubbleY[i] + bubbleSpeed[i] < screenHeight / 3) screenGraphics.drawImage(bubbleImageTop, bubbleX[i], bubbleY[i], 20);
         else if (bubbleY[i] + bubbleSpeed[i] < screenHeight - (screenHeight >> 3)) screenGraphics.drawImage(bubbleImageMid, bubbleX[i], bubbleY[i], 20);
         else screenGraphics.drawImage(bubbleImageBottom, bubbleX[i], bubbleY[i], 20);
     }
  }

  /**
   * Releasing any key the game uses clears keyHeld. pendingAction is left as it is, but every
   * handler ignores it while keyHeld is false.
   */
  protected final void keyReleased(int keyCode) {
     switch(getGameAction(keyCode)) {
     case UP: keyHeld = false;
     break;
     case LEFT: keyHeld = false;
     break;
     case RIGHT: keyHeld = false;
     break;
     case DOWN: keyHeld = false;
     break;
     case FIRE: keyHeld = false;
     break;
     default: break;
     }
     if (keyCode == KEY_NUM4) {
        keyHeld = false;
        return;
     }
     if (keyCode == KEY_NUM6) {
        keyHeld = false;
        return;
     }
     if (keyCode == KEY_NUM2) {
        keyHeld = false;
        return;
     }
     if (keyCode == KEY_NUM8) {
        keyHeld = false;
        return;
     }
     if (keyCode == KEY_NUM5) keyHeld = false;
  }

  /**
   * Auto-repeat sets the same actions as keyPressed, apart from the soft keys, so a held key keeps
   * steering or moving a cursor.
   */
  protected final void keyRepeated(int keyCode) {
     switch(getGameAction(keyCode)) {
     case UP: pendingAction = UP;
     keyHeld = true;
     break;
     case LEFT: pendingAction = LEFT;
     keyHeld = true;
     break;
     case RIGHT: pendingAction = RIGHT;
     keyHeld = true;
     break;
     case DOWN: pendingAction = DOWN;
     keyHeld = true;
     break;
     case FIRE: pendingAction = FIRE;
     keyHeld = true;
     break;
     default: break;
     }
     if (keyCode == KEY_NUM4) {
        pendingAction = LEFT;
        keyHeld = true;
        return;
     }
     if (keyCode == KEY_NUM6) {
        pendingAction = RIGHT;
        keyHeld = true;
        return;
     }
     if (keyCode == KEY_NUM2) {
        pendingAction = UP;
        keyHeld = true;
        return;
     }
     if (keyCode == KEY_NUM8) {
        pendingAction = DOWN;
        keyHeld = true;
        return;
     }
     if (keyCode == KEY_NUM5) {
        pendingAction = FIRE;
        keyHeld = true;
     }
  }

  /**
   * The game-action mapping comes first. Keys 4, 6, 2, 8 and 5 then set LEFT, RIGHT, UP, DOWN and
   * FIRE directly, whatever the device maps them to, and the key codes -6 and -7 set
   * softKeyAction.
   */
  protected final void keyPressed(int keyCode) {
     switch(getGameAction(keyCode)) {
     case UP: pendingAction = UP;
     keyHeld = true;
     break;
     case LEFT: pendingAction = LEFT;
     keyHeld = true;
     break;
     case RIGHT: pendingAction = RIGHT;
     keyHeld = true;
     break;
     case DOWN: pendingAction = DOWN;
     keyHeld = true;
     break;
     case FIRE: pendingAction = FIRE;
     keyHeld = true;
     break;
     default: break;
     }
     if (keyCode == KEY_NUM4) {
        pendingAction = LEFT;
        keyHeld = true;
        return;
     }
     if (keyCode == KEY_NUM6) {
        pendingAction = RIGHT;
        keyHeld = true;
        return;
     }
     if (keyCode == KEY_NUM2) {
        pendingAction = UP;
        keyHeld = true;
        return;
     }
     if (keyCode == KEY_NUM8) {
        pendingAction = DOWN;
        keyHeld = true;
        return;
     }
     if (keyCode == KEY_NUM5) {
        pendingAction = FIRE;
        keyHeld = true;
        return;
     }
     if (keyCode == -6 || keyCode == -7) {
        pendingAction = softKeyAction;
        keyHeld = true;
     }
  }

  /**
   * Draws the text in outlineColor at the eight positions one pixel around (x,y), then in color at
   * (x,y), which gives a one-pixel outline. The anchor is passed straight to drawString.
   */
  final void drawOutlinedText(String text, Font font, int outlineColor, int color, int x, int y, int anchor) {
     screenGraphics.setFont(font);
     screenGraphics.setColor(outlineColor);
     screenGraphics.drawString(text, x - 1, y - 1, anchor);
     screenGraphics.drawString(text, x - 1, y, anchor);
     screenGraphics.drawString(text, x - 1, y + 1, anchor);
     screenGraphics.drawString(text, x, y - 1, anchor);
     screenGraphics.drawString(text, x, y + 1, anchor);
     screenGraphics.drawString(text, x + 1, y - 1, anchor);
     screenGraphics.drawString(text, x + 1, y, anchor);
     screenGraphics.drawString(text, x + 1, y + 1, anchor);
     screenGraphics.setColor(color);
     screenGraphics.drawString(text, x, y, anchor);
  }
}
