/*
 * Generates the binary resource files the game loads into the folder named by the first argument,
 * building them from the tables and drawing code in this class. The static block fills the two
 * text tables, then main calls each writer in turn. Every writer assembles big-endian data with a
 * DataOutputStream over a ByteArrayOutputStream and hands the bytes to write, which needs dir to
 * be set by main first. Art is plain coloured boxes drawn with AWT and stored as PNG, and texts
 * and levels come in three languages: index 0 English, 1 simplified and 2 traditional Chinese, in
 * the order of the label arguments.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given (src/main/resources): the entity table,
 * the fonts, the texts in three languages, the sounds, the menu sprites and images, and the
 * placeholder art. Run it with: java tools/MakeData.java src/main/resources
 */
public class MakeData {
   /**
    * Set once by main before any file is written; write resolves every name against it.
    */
   static File dir;
   /**
    * Maps a label id to its three texts; join turns ids 0 to 130 into one ~-separated string per
    * language, with an empty entry for each id not set.
    */
   static final TreeMap<Integer, String[]> LABELS = new TreeMap<>();
   /**
    * Keyed by id minus 1024, so ids 1024 to 1066 land on entries 0 to 42 of the second string in
    * each text file.
    */
   static final TreeMap<Integer, String[]> EXTRA = new TreeMap<>();

   static void label(int id, String en, String sc, String tc) {
      LABELS.put(id, new String[]{en, sc, tc});
   }

   static void extra(int id, String en, String sc, String tc) {
      // Example: extra(1035, ...) is stored as entry 11.
      EXTRA.put(id - 1024, new String[]{en, sc, tc});
   }

   static {
      label(8, "Resume", "继续游戏", "繼續遊戲");
      label(9, "Restart", "重新开始", "重新開始");
      label(10, "Main menu", "主菜单", "主選單");
      label(11, "Help", "帮助", "說明");
      label(12, "Sound: on", "声音：开", "聲音：開");
      label(13, "Exit game", "退出游戏", "離開遊戲");
      label(14, "Sound: off", "声音：关", "聲音：關");
      label(15, "Select", "确定", "確定");
      label(16, "Back", "返回", "返回");
      label(17, "Loading...", "载入中...", "載入中...");
      label(19, "Reset all progress?", "清除所有进度？", "清除所有進度？");
      label(20, "Exit the game?", "退出游戏？", "離開遊戲？");
      label(21, "Quit to the menu?", "返回主菜单？", "返回主選單？");
      label(22, "Restart the level?", "重新开始本关？", "重新開始本關？");
      label(23, "Time bonus ", "时间奖励 ", "時間獎勵 ");
      label(24, "Yes", "是", "是");
      label(25, "No", "否", "否");
      label(26, "Mission failed", "任务失败", "任務失敗");
      label(27, "Mission complete", "任务完成", "任務完成");
      label(28, "Level 1", "第一关", "第一關");
      label(29, "Level 2", "第二关", "第二關");
      label(38, "Objective", "任务目标", "任務目標");
      label(39, "Choose where to go.", "选择要去的地方。", "選擇要去的地方。");
      label(40, "Retry from the checkpoint?", "从检查点重试？", "從檢查點重試？");
      label(46, "Careful!", "小心！", "小心！");
      label(52, "found", "已找到", "已找到");
      label(53, "Units: ", "队员：", "隊員：");
      label(57, "Found: ", "找到：", "找到：");
      label(58, "Remaining: ", "剩余：", "剩餘：");
      label(59, "Target", "目标", "目標");
      label(60, "Press 5 to skip", "按5键跳过", "按5鍵跳過");
      label(62, "Results", "成绩", "成績");
      label(63, "Time", "时间", "時間");
      label(64, "Enemies", "敌人", "敵人");
      label(65, "Objectives", "目标", "目標");
      label(66, "Time left", "剩余时间", "剩餘時間");
      label(67, "Found", "找到", "找到");
      label(68, "Score", "得分", "得分");
      label(69, "Time", "时间", "時間");
      label(70, "Enemies", "敌人", "敵人");
      label(71, "Objectives", "目标", "目標");
      label(72, "Time left", "剩余时间", "剩餘時間");
      label(73, "Found", "找到", "找到");
      label(76, "Next", "继续", "繼續");
      label(77, "End", "结束", "結束");
      label(85, "No units left.", "没有队员了。", "沒有隊員了。");
      label(87, "Briefing", "任务简报", "任務簡報");
      label(88, "Defeated: ", "击败：", "擊敗：");
      label(89, "Target", "目标", "目標");
      label(90, "Press 5", "按5键", "按5鍵");
      label(92, "New objective!", "新目标！", "新目標！");
      label(93, ":", ":", ":");
      // The English help has text only in column 0 of ids 98 and 99, and the Chinese help sits in
      // ids 100 and 101. Each language therefore has help text in two of the four ids and empty
      // strings in the other two.
      label(98, "Arrows or 2, 4, 6, 8 move the cursor; the squad walks to it.#5 or fire acts on what the cursor is on.",
            "", "");
      label(99, "Left soft key pauses the game.#Reach each objective before the time runs out.", "", "");
      label(100, "", "方向键或2、4、6、8移动光标，小队会走过去。#5键或确定键对光标处的目标行动。",
            "方向鍵或2、4、6、8移動游標，小隊會走過去。#5鍵或確定鍵對游標處的目標行動。");
      label(101, "", "左软键暂停游戏。#在时间用完前完成每个目标。", "左軟鍵暫停遊戲。#在時間用完前完成每個目標。");
      label(104, "Level 1", "第一关", "第一關");
      label(105, "Level 2", "第二关", "第二關");
      label(115, "Lead the squad through the first area.", "带领小队通过第一个区域。", "帶領小隊通過第一個區域。");
      label(116, "Lead the squad through the second area.", "带领小队通过第二个区域。", "帶領小隊通過第二個區域。");
      label(126, "Move the cursor with the arrow keys.", "用方向键移动光标。", "用方向鍵移動游標。");
      label(127, "The squad walks to the cursor.", "小队会走到光标处。", "小隊會走到游標處。");
      label(128, "Press 5 on an enemy to attack it.", "在敌人上按5键攻击。", "在敵人上按5鍵攻擊。");
      label(129, "Press 5 on a switch to throw it.", "在开关上按5键拉动。", "在開關上按5鍵拉動。");
      label(130, "The left soft key pauses the game.", "左软键暂停游戏。", "左軟鍵暫停遊戲。");

      extra(1024, "Press any key", "按任意键", "按任意鍵");
      extra(1025, "New game", "新游戏", "新遊戲");
      extra(1026, "Continue", "继续游戏", "繼續遊戲");
      extra(1027, "Select level", "选择关卡", "選擇關卡");
      extra(1028, "Bonus level", "奖励关卡", "獎勵關卡");
      extra(1029, "Options", "选项", "選項");
      extra(1030, "More games", "更多游戏", "更多遊戲");
      extra(1031, "High scores", "最高分", "最高分");
      extra(1032, "Help", "帮助", "說明");
      extra(1033, "About", "关于", "關於");
      extra(1034, "Exit", "退出", "離開");
      extra(1035, "Language: English", "语言：简体中文", "語言：繁體中文");
      extra(1036, "Sound: on", "声音：开", "聲音：開");
      extra(1037, "Reset progress", "清除进度", "清除進度");
      extra(1038, "Sound: off", "声音：关", "聲音：關");
      extra(1041, "Difficulty: easy", "难度：简单", "難度：簡單");
      extra(1042, "Difficulty: normal", "难度：普通", "難度：普通");
      extra(1043, "Difficulty: hard", "难度：困难", "難度：困難");
      extra(1044, "Enable sound?", "开启声音？", "開啟聲音？");
      extra(1047, "Notice", "通知", "通知");
      extra(1048, "A squad tactics game for MIDP 2.0 handsets.#Version 1.0", "MIDP 2.0手机小队战术游戏。#版本 1.0",
            "MIDP 2.0手機小隊戰術遊戲。#版本 1.0");
      extra(1052, "A squad tactics game.#All rights reserved.", "小队战术游戏。#版权所有。", "小隊戰術遊戲。#版權所有。");
      extra(1066, "All levels are complete.", "所有关卡已完成。", "所有關卡已完成。");
   }

   public static void main(String[] args) throws Exception {
      dir = new File(args[0]);
      dir.mkdirs();
      writeTable();
      writeFonts();
      // The language index picks both the file name and the column of each label.
      for (int lang = 0; lang < 3; lang++) {
         writeTexts(new String[]{"t", "tsc", "tdc"}[lang], lang);
      }
      writeSounds();
      writeMenu();
      writeLevelArt();
      // Level files take the suffix before the number, giving l1, l2, lSC1, lSC2, lTC1 and lTC2.
      for (int lang = 0; lang < 3; lang++) {
         String[] suffix = {"", "SC", "TC"};
         write("l" + suffix[lang] + "1", level1(lang));
         write("l" + suffix[lang] + "2", level2(lang));
      }
      // One frame 210 wide and 40 high in a single palette, through the colour-list form of sheet.
      write("g", sheet(new int[]{210}, 40, new int[]{0x404040}));
      write("mobile.png", png(box(120, 60, 0xC0C0C0)));
      write("sina.png", png(box(120, 60, 0xC0C0C0)));
   }

   /** /c: the level count, the level sizes and the entity rows: flags, type, facing, bounds, parts. */
   static void writeTable() throws IOException {
      // Every row is 7 head values followed by 16 parts, so each is 23 shorts long; there are 22
      // rows.
      short[][] rows = {
            // 0: title art (bank 0), 1: logo, selector and ornament (bank 1)
            row(0x20C, 99, 0, 0, 0, 0, 0, 0),
            row(0x20C, 99, 0, 0, 0, 0, 0, 1),
            // 2: squad unit (GameState): bank 0; part 8 is the leader kind
            row(0x120C, 2, 4, -6, -16, 6, 0, 0),
            // 3: enemy (FrameFlags), hoverable, moved by its script track: bank 1; part 8 is its
            // energy
            row(0x72C, 0, 4, -8, -18, 8, 0, 1, 0, 0, 0, 0, 0, -1, 0, 3),
            // 4: objective node: part 6 the first condition, 7 its text, 8 the parent node,
            // 11 the title (its low byte the start scene mode), 12 the header
            row(0, 42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0, 0, 0x403, 0x404),
            // 5: area trigger, armed: part 1 the area it leads to (-1 none), 2 and 3 where the
            // squad enters it, 6 the next condition
            row(0x18, 21, 0, -24, -24, 24, 24, 0, -1, 0, 0, 0, 0, -1),
            // 6: switch to act on, selectable: bank 2
            row(0x60C, 5, 0, -8, -14, 8, 2, 2, 0, 0, 0, 0, 0, -1),
            // 7-15: the level's special sprites: cursor (15, bank 3), HUD icons (24, bank 4),
            // title marker (31, bank 5) and the others (bank 5)
            row(0x20C, 15, 0, 0, 0, 0, 0, 3),
            row(0x20C, 24, 0, 0, 0, 0, 0, 4),
            row(0x20C, 31, 0, 0, 0, 0, 0, 5),
            row(0x20C, 13, 0, 0, 0, 0, 0, 5),
            row(0x20C, 8, 0, 0, 0, 0, 0, 5),
            row(0x20C, 23, 0, 0, 0, 0, 0, 5),
            row(0x20C, 18, 0, 0, 0, 0, 0, 5),
            row(0x20C, 14, 0, 0, 0, 0, 0, 5, 0),
            row(0x20C, 4, 0, 0, 0, 0, 0, 5),
            // 16: camera pan to the sprite, part 7 its caption
            row(0, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1),
            // 17: hazard: touching it fails the level
            row(0x204, 65, 0, -16, -16, 16, 16, 2),
            // 18 and 19: a zone that starts script sprite part 1 when the leader stands in it,
            // armed by an objective (18) or from the start (19)
            row(0, 69, 0, -64, -64, 64, 64, 0, 0, 0, -1, -1, -1, -1),
            row(0x10, 69, 0, -64, -64, 64, 64, 0, 0, 0, -1, -1, -1, -1),
            // 20: script sprite, moved by its track with the camera on it: part 1 the script, 8 a
            // checkpoint at its end
            row(0x20, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 1),
            // 21: area exit, armed when the objective that leads through it begins: parts as row 5
            row(0x08, 21, 0, -24, -24, 24, 24, 0, -1, 0, 0, 0, 0, -1),
      };
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The head: 2 as the level count, then the two level sizes left at 0.
      out.writeShort(2);
      out.writeShort(0);
      out.writeShort(0);
      // The row count is one byte, and each row below is prefixed by its count of shorts, 23 for
      // every row built by row().
      out.writeByte(rows.length);
      for (short[] r : rows) {
         out.writeByte(r.length);
         for (short v : r) {
            out.writeShort(v);
         }
      }
      write("c", bytes.toByteArray());
   }

   /** A row of /c with 16 parts; the parts given come first, the rest are 0. */
   static short[] row(int flags, int type, int facing, int left, int top, int right, int bottom, int... parts) {
      // More than 16 parts would run past the array and throw; fewer leave the remaining parts at
      // 0.
      short[] r = new short[7 + 16];
      int[] head = {flags, type, facing, left, top, right, bottom};
      for (int i = 0; i < 7; i++) {
         // The cast keeps the low 16 bits, so flags such as 0x120C and negative bounds pass
         // through unchanged.
         r[i] = (short) head[i];
      }
      for (int i = 0; i < parts.length; i++) {
         r[7 + i] = (short) parts[i];
      }
      return r;
   }

   static void writeTexts(String name, int lang) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // 131 labels cover ids 0 to 130, and 43 extras cover ids 1024 to 1066. writeUTF throws if a
      // string encodes to more than 65535 bytes.
      out.writeUTF(join(LABELS, lang, 131));
      out.writeUTF(join(EXTRA, lang, 43));
      write(name, bytes.toByteArray());
   }

   /**
    * Builds one ~-separated string of count entries, where entry i is the text of id i in that
    * language or empty.
    */
   static String join(TreeMap<Integer, String[]> table, int lang, int count) {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < count; i++) {
         String[] t = table.get(i);
         // A missing id still adds its separator, so entry i of the string is always id i.
         s.append(i > 0 ? "~" : "").append(t == null ? "" : t[lang]);
      }
      // A last entry must not be empty, or the reader leaves it null.
      if (s.charAt(s.length() - 1) == '~') {
         s.append(' ');
      }
      return s.toString();
   }

   /**
    * /s: 20 sounds, each a standard MIDI file with a pitch of its own: one note, or for the
    * level music (17 and 19) two minutes of notes.
    */
   static void writeSounds() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The sound count is one byte, and each sound is prefixed by its length as a short.
      out.writeByte(20);
      for (int i = 0; i < 20; i++) {
         // Sounds 17 and 19 get 240 notes of 96 ticks each; at 96 ticks a quarter note and MIDI's
         // default 120 beats a minute, that lasts 120 seconds.
         int notes = i == 17 || i == 19 ? 240 : 1;
         ByteArrayOutputStream smf = new ByteArrayOutputStream();
         DataOutputStream m = new DataOutputStream(smf);
         m.writeBytes("MThd");
         // MThd chunk: 6 bytes of data, format 0, one track, 96 ticks per quarter note.
         m.writeInt(6);
         m.writeShort(0);
         m.writeShort(1);
         m.writeShort(96);
         m.writeBytes("MTrk");
         // Each note takes 8 bytes, plus 4 for the end-of-track event: one note gives 12, and 240
         // notes give 1924.
         m.writeInt(8 * notes + 4);
         for (int n = 0; n < notes; n++) {
            // 48 + i gives each sound its own base note, and the steps 0, 4, 7, 4 walk a major
            // chord every four notes. For example, sound 19 reaches 48 + 19 + 7 = 74.
            byte pitch = (byte) (48 + i + new int[]{0, 4, 7, 4}[n % 4]);
            // Delta 0 then a note-on at velocity 64, followed by delta 96 then a note-off. 96 fits
            // in one variable-length byte, whereas a delta of 128 or more would take two bytes and
            // break the 8-byte count above.
            m.write(new byte[]{0, (byte) 0x90, pitch, 64, 96, (byte) 0x80, pitch, 64});
         }
         m.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
         // The longest file, 14 + 8 + 1924 = 1946 bytes, fits in the short length prefix.
         out.writeShort(smf.size());
         out.write(smf.toByteArray());
      }
      write("s", bytes.toByteArray());
   }

   /** /m: the 7 menu sprites; /o: their image and sprite bank. */
   static void writeMenu() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeLong(1);
      out.writeLong(3);
      out.writeShort(7);
      for (int i = 0; i < 7; i++) {
         // Entities 1, 5 and 6 use table row 0, the title art; entities 0, 2, 3 and 4 use row 1,
         // the logo, selector and ornament. All sit at 0,0 with no overrides.
         entity(out, i == 1 || i >= 5 ? 0 : 1, 0, 0);
      }
      write("m", bytes.toByteArray());

      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      out.writeShort(1);
      // 248 pixels wide: the 240x160 title half on the left and the 8x8 marker at x 240.
      BufferedImage art = box(248, 160, 0x101828);
      Graphics2D g = art.createGraphics();
      g.setColor(new Color(0x808080));
      g.fillRect(240, 0, 8, 8);
      byte[] image = png(art);
      out.writeByte(0);
      out.writeByte(0);
      out.writeShort(image.length);
      out.write(image);
      // 255 closes the image list; the bank list that follows is closed the same way at the end.
      out.writeByte(255);
      out.writeShort(2);
      // modules: a 240x160 half screen and an 8x8 marker; bank 0: the two halves of the title
      // art; bank 1: the marker
      int[][] modules = {{0, 0, 240, 160}, {240, 0, 8, 8}};
      // Each frame draws module 0 at -120,-80, centring the 240x160 half on the sprite's point;
      // the one animation shows frames 0 and 1.
      bank(out, 0, 0, modules, new int[][][]{{{0, -120, -80, 0}}, {{0, -120, -80, 0}}}, new int[][]{{0, 1}});
      // The marker is centred with -4,-4, and both animations show frame 0.
      bank(out, 1, 0, modules, new int[][][]{{{1, -4, -4, 0}}}, new int[][]{{0}, {0}});
      out.writeByte(255);
      write("o", bytes.toByteArray());
   }

   /** An entity record with no optional fields; overrides are pairs of part index and value. */
   static void entity(DataOutputStream out, int row, int x, int y, int... overrides) throws IOException {
      // Gives the length of what follows. The row byte, a zero byte, x and y make 6, and each
      // override pair becomes one 2-byte short, adding overrides.length bytes; two pairs give 10.
      out.writeByte(6 + overrides.length);
      out.writeByte(row);
      out.writeByte(0);
      out.writeShort(x);
      out.writeShort(y);
      for (int i = 0; i < overrides.length; i += 2) {
         int value = overrides[i + 1];
         // Bit 15 holds the sign, bits 11 to 14 the part and the low 11 bits the magnitude, so
         // parts go up to 15 and magnitudes up to 2047. Example: part 7 with 1024 gives 0x3800 |
         // 0x400 = 0x3C00, and part 9 with -1 gives 0x8000 | 0x4800 | 1 = 0xC801.
         out.writeShort((value < 0 ? 0x8000 : 0) | overrides[i] << 11 | Math.abs(value));
      }
   }

   /** /i, /b and the tilesets: plain boxes, one colour for each kind of sprite. */
   static void writeLevelArt() throws IOException {
      // Width, height and colour for the squad, enemy, switch, cursor, HUD icon and other sprites,
      // in the order of banks 0 to 5 in the table's comments.
      int[][] boxes = {{12, 16, 0x3070E0}, {16, 18, 0xE03030}, {16, 16, 0xE0C020}, {9, 9, 0xFFFFFF}, {8, 8, 0x808080},
            {16, 16, 0x30C030}};
      // The widths add up to 12 + 16 + 16 + 9 + 8 + 16 = 77, inside the 80-pixel strip, and the
      // tallest box, 18, sets the strip's height.
      BufferedImage strip = new BufferedImage(80, 18, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = strip.createGraphics();
      int[][] modules = new int[boxes.length][];
      int x = 0;
      for (int i = 0; i < boxes.length; i++) {
         g.setColor(new Color(boxes[i][2]));
         if (i == 3) {
            // The cursor is an outline; drawRect of 8 by 8 covers 9 pixels each way, the size of
            // its module.
            g.drawRect(x, 0, 8, 8);
         } else {
            g.fillRect(x, 0, boxes[i][0], boxes[i][1]);
         }
         modules[i] = new int[]{x, 0, boxes[i][0], boxes[i][1]};
         x += boxes[i][0];
      }
      byte[] image = png(strip);
      // The same PNG goes into all three language files.
      for (String name : new String[]{"i", "isc", "itc"}) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(2);
         out.writeByte(0);
         out.writeByte(0);
         out.writeShort(image.length);
         out.write(image);
         out.writeByte(255);
         write(name, bytes.toByteArray());
      }
      for (String name : new String[]{"b", "bsc", "btc"}) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(7);
         // Each bank draws one box, bottom centred (the cursor and icons centred), in 48
         // animations of one frame. The HUD icons of bank 4 that stand on the bottom of the
         // 21-pixel HUD strip (animations 1, 3 to 7 and 37 to 42) show its frame 1, which rises
         // into the strip.
         int[][] anims = new int[48][];
         int[][] hud = new int[48][];
         for (int a = 0; a < anims.length; a++) {
            anims[a] = new int[]{0};
            hud[a] = new int[]{a == 1 || a >= 3 && a <= 7 || a >= 37 && a <= 42 ? 1 : 0};
         }
         for (int b = 0; b < boxes.length; b++) {
            // Banks 3 and 4, the cursor and the HUD icon, are centred on the sprite's point, while
            // the others stand on it with their bottom at 0. Example: the 16x18 enemy box is drawn
            // at -8,-18, matching the bounds in table row 3.
            int dy = b == 3 || b == 4 ? -boxes[b][1] / 2 : -boxes[b][1];
            int[][] frame = {{b, -boxes[b][0] / 2, dy, 0}};
            // Bank 4 gets a second frame drawn from y -15, which the animations marked in hud show
            // instead of frame 0.
            bank(out, b, 0, modules, b == 4 ? new int[][][]{frame, {{b, -boxes[b][0] / 2, -15, 0}}} : new int[][][]{frame},
                  b == 4 ? hud : anims);
         }
         out.writeByte(255);
         // Nine entity records follow, one for each special-sprite row from 7 to 15.
         out.writeShort(9);
         for (int row = 7; row <= 15; row++) {
            entity(out, row, 0, 0);
         }
         write(name, bytes.toByteArray());
      }
      write("t1.gli", sheet(new int[]{16, 16}, 16, new int[]{0x202830, 0x707880}));
      write("t0.gli", sheet(new int[]{16}, 16, new int[]{0x000000}));
   }

   /** A map stage: origin and size in tiles; the cells of a wall are 7, of the floor 0. */
   static void stage(DataOutputStream out, int ox, int oy, byte[][] cells) throws IOException {
      // The width is taken from the first row, so every row must be that long.
      int h = cells.length;
      int w = cells[0].length;
      out.writeShort(ox);
      out.writeShort(oy);
      out.writeShort(w);
      out.writeShort(h);
      out.writeShort(16);
      out.writeShort(0);
      for (byte[] r : cells) {
         for (byte c : r) {
            // First layer: 1 for a wall cell and 0 for any other value.
            out.writeByte(c == 7 ? 1 : 0);
         }
      }
      for (int i = 0; i < w * h; i++) {
         out.writeByte(255);
      }
      // Half a byte per cell, rounded up: 30 by 30 gives 450 bytes and 20 by 20 gives 200.
      out.write(new byte[(w * h + 1) / 2]);
      out.writeByte(0);
      for (byte[] r : cells) {
         // The raw cell values, 7 or 0, row by row.
         out.write(r);
      }
      out.writeByte(0);
      out.writeByte(0);
      // The same stems as the t1.gli and t0.gli files that writeLevelArt writes.
      out.writeUTF("t1");
      out.writeUTF("t0");
   }

   /** A room of w by h tiles with walls round it. */
   static byte[][] room(int w, int h) {
      byte[][] cells = new byte[h][w];
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            // The outer ring of cells is wall (7) and the inside is floor (0).
            cells[y][x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 7 : 0);
         }
      }
      return cells;
   }

   /**
    * The levels' own strings, by level and language: 0 the briefing, 1 the win text, 3 the
    * title, 4 the header, 5 and 7 the objectives, 6 and 8 their failures, 9 and 13 the notices
    * of a new difficulty, 10 the caption of the camera pan.
    */
   static final String[][][] LEVEL_TEXT = {
         {
               {"Defeat the guard, then reach the marked spot in the next area.", "The area is clear.", "", "Night 1",
                     "Briefing", "Defeat the guard.", "The squad is down.", "Reach the marked spot within 150 seconds.",
                     "Time ran out.", "Easy difficulty is now in the options.", "The guard", "", "",
                     "Hard difficulty is now in the options."},
               {"击败守卫，然后到达下一个区域的标记处。", "区域已肃清。", "", "第一夜", "任务简报", "击败守卫。", "小队全灭。",
                     "在150秒内到达标记处。", "时间到了。", "选项中已可选择简单难度。", "守卫", "", "", "选项中已可选择困难难度。"},
               {"擊敗守衛，然後到達下一個區域的標記處。", "區域已肅清。", "", "第一夜", "任務簡報", "擊敗守衛。", "小隊全滅。",
                     "在150秒內到達標記處。", "時間到了。", "選項中已可選擇簡單難度。", "守衛", "", "", "選項中已可選擇困難難度。"},
         },
         {
               {"Defeat the last guard.", "All areas are clear.", "", "Night 2", "Briefing", "Defeat the guard.",
                     "The squad is down.", "", "", "Easy difficulty is now in the options.", "", "", "",
                     "Hard difficulty is now in the options."},
               {"击败最后的守卫。", "所有区域已肃清。", "", "第二夜", "任务简报", "击败守卫。", "小队全灭。", "", "",
                     "选项中已可选择简单难度。", "", "", "", "选项中已可选择困难难度。"},
               {"擊敗最後的守衛。", "所有區域已肅清。", "", "第二夜", "任務簡報", "擊敗守衛。", "小隊全滅。", "", "",
                     "選項中已可選擇簡單難度。", "", "", "", "選項中已可選擇困難難度。"},
         },
   };

   static String levelStrings(int level, int lang) {
      // Joins the fourteen entries with ~; empty entries such as 2, 11 and 12 keep their places.
      // Entity text parts count up from 1024 through this list: 1029 and 1031, the two objectives,
      // line up with entries 5 and 7.
      return String.join("~", LEVEL_TEXT[level][lang]);
   }

   /**
    * Level 1: a 30x30 area split by a wall open at the top, with the squad at the bottom left,
    * a guard and a switch, and an exit to a second area with the spot to reach.
    */
   static byte[] level1(int lang) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeLong(1);
      out.writeLong(0x3F);
      out.writeInt(2);
      byte[][] first = room(30, 30);
      // A wall down column 15 from row 6 to the bottom leaves rows 1 to 5 open as the corridor
      // across the top.
      for (int y = 6; y < 30; y++) {
         first[y][15] = 7;
      }
      stage(out, 0, 0, first);
      // The second area starts at tile 40, ten tiles right of the first area's 30.
      stage(out, 40, 0, room(20, 20));
      out.writeShort(13);
      // 0: the level's node, starting the pan; 7 and 8: the two objectives, the second timed.
      // When objective 1 begins the pan arms the zone 11 round the squad, which starts the script
      // of sprite 12; when objective 2 begins the guard, objective 1's condition, arms the exit 4.
      entity(out, 4, 0, 0, 6, 9, 7, 1024, 2, 3, 4, 3, 9, -1, 10, 1025);
      // Entity 1, the guard, at 352,200, where the script's second track starts it.
      entity(out, 3, 352, 200, 3, 4);
      entity(out, 2, 80, 400);
      entity(out, 2, 100, 400);
      // The exit leading to area 1; the squad enters at 720,160, inside the second area's bounds
      // of 656 to 943 by 16 to 303.
      entity(out, 21, 400, 430, 1, 1, 2, 720, 3, 160);
      // The area trigger at 880,160 in the second area is entity 5, which objective 2 names as its
      // condition with part 6 = 5.
      entity(out, 5, 880, 160);
      entity(out, 6, 200, 100);
      entity(out, 4, 0, 0, 8, 0, 6, 1, 7, 1029, 9, -1, 10, 1, 11, 1030);
      // Objective 2 has parent 7 and part 9 set to 150 where the first has -1, matching the 150
      // seconds in its text 1031.
      entity(out, 4, 0, 0, 8, 7, 6, 5, 7, 1031, 9, 150, 10, 1, 11, 1032);
      // The pan sits at the guard's spot; part 3 = 11 names the zone it arms, and 1034 is its
      // caption, entry 10.
      entity(out, 16, 352, 200, 7, 1034, 3, 11);
      entity(out, 17, 800, 240);
      // Zone 11 (row 18) surrounds the squad's start; its part 1 = 12 names the script sprite it
      // starts.
      entity(out, 18, 90, 400, 1, 12);
      entity(out, 20, 90, 400);
      // zones: left, top corridor, right, the second area; links: the corridor's two ends
      short[][] zones = {{16, 16, 239, 463}, {16, 16, 463, 95}, {256, 16, 463, 463}, {656, 16, 943, 303}};
      // Links per zone: the corridor has two, one at each end, and the second area has none.
      int[] linkCounts = {1, 2, 1, 0};
      out.writeShort(zones.length);
      for (int z = 0; z < zones.length; z++) {
         out.writeByte(linkCounts[z]);
         for (short v : zones[z]) {
            out.writeShort(v);
         }
      }
      // Each link is x, y and the two zones it joins; y 56 lies mid-corridor, between 16 and 95.
      int[][] links = {{128, 56, 0, 1}, {352, 56, 1, 2}};
      out.writeShort(links.length);
      for (int[] l : links) {
         out.writeByte(0);
         out.writeShort(l[0]);
         out.writeShort(l[1]);
         out.writeByte(l[2]);
         out.writeByte(l[3]);
      }
      // the camera turns to the guard, which walks down and back, and returns to the squad
      levelTail(out, 0, lang, new short[][]{{12, 0, 90, 400, 0, 20, 270, 290, 0, 60, 270, 290, 0, 80, 90, 400, 0},
            {1, 0, 352, 200, 0, 25, 352, 200, 0, 37, 352, 260, 0, 49, 352, 200, 0}});
      return bytes.toByteArray();
   }

   /** Level 2: one room with the squad and a guard. */
   static byte[] level2(int lang) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeLong(1);
      out.writeLong(0x3F);
      out.writeInt(1);
      stage(out, 0, 0, room(20, 20));
      out.writeShort(7);
      // 5: the zone round the squad, armed from the start, starts the script of sprite 6 when
      // play begins
      entity(out, 4, 0, 0, 7, 1024, 2, 2, 4, 2, 9, -1, 10, 1025);
      entity(out, 3, 240, 120);
      entity(out, 2, 60, 260);
      entity(out, 2, 80, 260);
      entity(out, 4, 0, 0, 8, 0, 6, 1, 7, 1029, 9, -1, 10, 1, 11, 1030);
      entity(out, 19, 70, 260, 1, 6);
      entity(out, 20, 70, 260);
      // One zone with no links, covering the whole inner room from 16 to 303.
      out.writeShort(1);
      out.writeByte(0);
      for (int v : new int[]{16, 16, 303, 303}) {
         out.writeShort(v);
      }
      out.writeShort(0);
      // Sprite 6 pans from the squad to the guard at 240,120, and the guard steps to x 200 and
      // back.
      levelTail(out, 1, lang, new short[][]{{6, 0, 70, 260, 0, 20, 240, 120, 0, 50, 240, 120, 0, 70, 70, 260, 0},
            {1, 0, 240, 120, 0, 25, 240, 120, 0, 35, 200, 120, 0, 45, 240, 120, 0}});
      return bytes.toByteArray();
   }

   /**
    * Section 3 of a level: no animations or palette, one script, then the level's strings. A
    * script is a list of tracks: a sprite index, then key frames of time, x, y and flags.
    */
   static void levelTail(DataOutputStream out, int level, int lang, short[][] script) throws IOException {
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(0);
      out.writeByte(1);
      // One script follows; its track count and each track's size are bytes, so a track can hold
      // at most 127 shorts.
      out.writeByte(script.length);
      for (short[] track : script) {
         // The size is in bytes: 17 shorts make 34.
         out.writeByte(track.length * 2);
         for (short v : track) {
            out.writeShort(v);
         }
      }
      out.writeUTF(levelStrings(level, lang));
   }

   /** A sprite bank record: modules (x, y, w, h), frames of items (module, dx, dy, flags), animations. */
   static void bank(DataOutputStream out, int slot, int imageSlot, int[][] modules, int[][][] frames, int[][] anims)
         throws IOException {
      // The body goes to a buffer first so that its byte length can be written ahead of it.
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream b = new DataOutputStream(body);
      b.writeShort(imageSlot);
      b.writeShort(modules.length);
      for (int[] m : modules) {
         for (int v : m) {
            // Every module value is one byte, so x, y, width and height must stay within 0 to 255.
            b.writeByte(v);
         }
      }
      b.writeShort(frames.length);
      for (int[][] f : frames) {
         // The item counts of all frames come before any item.
         b.writeByte(f.length);
      }
      for (int[][] f : frames) {
         for (int[] item : f) {
            for (int v : item) {
               // Items are module, dx, dy and flags, one byte each, so offsets must stay within
               // -128 to 127.
               b.writeByte(v);
            }
         }
      }
      b.writeShort(anims.length);
      for (int[] a : anims) {
         // Likewise, every animation's frame count comes before the frame indices.
         b.writeByte(a.length);
      }
      for (int[] a : anims) {
         for (int v : a) {
            b.writeByte(v);
         }
      }
      // Slot byte, then the body's length as a short, then the body.
      out.writeByte(slot);
      out.writeShort(body.size());
      out.write(body.toByteArray());
   }

   /** /f: two glyph sets of 164 glyphs in five palettes, the second larger and bold. */
   static void writeFonts() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // 24 accented letters, used for glyphs 94 to 117.
      String accents = "\u00a1\u00bf\u00df\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00cf\u00d1\u00d2\u00d3"
            + "\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc";
      char[] glyphs = new char[164];
      for (int i = 0; i < 94; i++) {
         glyphs[i] = (char) (33 + i);
      }
      for (int j = 0; j < 24; j++) {
         glyphs[94 + j] = accents.charAt(j);
      }
      // Glyphs 118 to 138 repeat accents 3 to 23, so those letters appear twice in the set.
      for (int j = 3; j < 24; j++) {
         glyphs[115 + j] = accents.charAt(j);
      }
      glyphs[139] = '`';
      glyphs[140] = '$';
      glyphs[141] = '^';
      // Digits fill glyphs 142 to 151 and again 152 to 161, which brings the set to 164 with the
      // last two.
      for (int d = 0; d < 10; d++) {
         glyphs[142 + d] = (char) ('0' + d);
         glyphs[152 + d] = (char) ('0' + d);
      }
      glyphs[162] = '.';
      glyphs[163] = '+';
      int[] colors = {0x2288BB, 0xFFFFFF, 0xFFFF00, 0xFF0000, 0xFFAA00};
      // Both sheets go into one file back to back; TextRulesTest reads them with two
      // Controller.load calls and expects the stream to end after the second.
      bytes.write(font(glyphs, new Font(Font.SANS_SERIF, Font.PLAIN, 11), colors));
      bytes.write(font(glyphs, new Font(Font.SANS_SERIF, Font.BOLD, 12), colors));
      write("f", bytes.toByteArray());
   }

   static byte[] font(char[] glyphs, Font font, int[] colors) throws IOException {
      FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
      int[] widths = new int[glyphs.length];
      for (int i = 0; i < glyphs.length; i++) {
         // Each glyph cell is one pixel narrower than the font's advance but never 0, and the
         // width must fit the single byte sheet writes.
         widths[i] = Math.max(1, metrics.charWidth(glyphs[i]) - 1);
      }
      // Ascent plus descent gives one height for every glyph, written as one byte.
      int height = metrics.getAscent() + metrics.getDescent();
      BufferedImage[] strips = new BufferedImage[colors.length];
      for (int p = 0; p < colors.length; p++) {
         strips[p] = strip(widths, height);
         Graphics2D g = strips[p].createGraphics();
         // With antialiasing off, each pixel is either the palette colour or left transparent,
         // with no blended edges.
         g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
         g.setFont(font);
         g.setColor(new Color(colors[p]));
         int x = 0;
         for (int i = 0; i < glyphs.length; i++) {
            // Drawn with the baseline at the ascent, so the tallest glyphs start at the top of the
            // strip.
            g.drawString(String.valueOf(glyphs[i]), x, metrics.getAscent());
            // Steps by the trimmed width, so each glyph lands at the x its cell has in the sheet.
            x += widths[i];
         }
      }
      return sheet(widths, height, strips);
   }

   /** An empty strip for frames of these widths side by side. */
   static BufferedImage strip(int[] widths, int height) {
      int total = 0;
      for (int w : widths) {
         total += w;
      }
      // ARGB leaves the unpainted pixels transparent.
      return new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
   }

   /** A sheet in the format Controller.load reads: the frame widths, then a strip per palette. */
   static byte[] sheet(int[] widths, int height, BufferedImage[] strips) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Palette count as a byte, frame count as a short, height and each width as a byte, then
      // each strip as a PNG behind its length.
      out.writeByte(strips.length);
      out.writeShort(widths.length);
      out.writeByte(height);
      for (int w : widths) {
         out.writeByte(w);
      }
      for (BufferedImage strip : strips) {
         byte[] data = png(strip);
         out.writeShort(data.length);
         out.write(data);
      }
      return bytes.toByteArray();
   }

   /** A sheet of plain boxes, one palette per colour list; a list gives each frame its colour. */
   static byte[] sheet(int[] widths, int height, int[]... colors) throws IOException {
      BufferedImage[] strips = new BufferedImage[colors.length];
      for (int p = 0; p < colors.length; p++) {
         strips[p] = strip(widths, height);
         Graphics2D g = strips[p].createGraphics();
         int x = 0;
         for (int i = 0; i < widths.length; i++) {
            // A list shorter than the frames repeats its last colour; the list for t1.gli gives
            // each of its two frames its own colour.
            g.setColor(new Color(colors[p][Math.min(i, colors[p].length - 1)]));
            g.fillRect(x, 0, widths[i], height);
            x += widths[i];
         }
      }
      return sheet(widths, height, strips);
   }

   /**
    * A box filled with one opaque colour, used for the menu art and the two 120x60 PNGs.
    */
   static BufferedImage box(int width, int height, int color) {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(color));
      g.fillRect(0, 0, width, height);
      return image;
   }

   static byte[] png(BufferedImage image) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   static void write(String name, byte[] data) throws IOException {
      // Replaces any existing file of that name in dir.
      try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
         out.write(data);
      }
   }
}
