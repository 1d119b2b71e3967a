/*
 * Builds lookup tables of native video encoder and decoder parameters when the class loads, and
 * turns caller-supplied name/value maps into typed parameter values. The static initializer reads
 * three four-column string tables into per-implementation maps of TranscoderNativeParameterHolder,
 * keyed by lowercased variable name, and adds one hand-built decoder entry. Lookup methods split
 * an optional prefix off a name to pick a map, or pick one from an implementation number through
 * videoEncodeImplementationToPrefix. The resolve methods run each map entry through a lookup and
 * the holder's toParamValue. All shared state is in the two public static maps, which the
 * initializer fills before any method can read them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members; every method reads the maps that the static block fills, so callers
 * need no instance and no setup call.
 */
public class TranscoderNativeParameterInfo
{
	
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * Each row has four columns, read by the static initializer as variable name, type
	 * specification, native type and description, in that order. Rows become holders in the map
	 * registered under two prefixes. A row's position sets its setting index: with 141 rows it
	 * spans 10000 to 10140.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][]
			{
					{ FileChunk.getChars(1036 / 167,""), Base64.insert("",56 - -36), Base64.insert("",11 * 33), Base64.insert("",82 + 41) }, 
					{ Base64.insert("",43 * 37), FileChunk.getChars(30 - 24,""), Base64.insert("",-59 - 12), FileChunk.getChars(15 * 3,"") }, 
					{ Base64.insert("",59 - 49), FileChunk.getChars(63 - 52,""), Base64.insert("",125 - 95), FileChunk.getChars(748 / 238,"") }, 
					{ Base64.insert("",33 * 55), FileChunk.getChars(285 / 62,""), Base64.insert("",826 / 181), FileChunk.getChars(5 * 33,"") }, 
					{ FileChunk.getChars(13 + 75,""), Base64.insert("",31 * 33), Base64.insert("",41 + 35), FileChunk.getChars(51 * 27,"") }, 
					{ FileChunk.getChars(25 * 23,""), Base64.insert("",57 * 9), FileChunk.getChars(48 + 38,""), Base64.insert("",45 * 23) }, 
					{ FileChunk.getChars(-53 - -59,""), Base64.insert("",9 * 3), FileChunk.getChars(17 + 57,""), Base64.insert("",674 / 98) }, 
					{ Base64.insert("",17 * 3), Base64.insert("",54 - 3), FileChunk.getChars(29 * 23,""), Base64.insert("",524 / 114) }, 
					{ Base64.insert("",34 + 45), FileChunk.getChars(434 / 121,""), Base64.insert("",19 * 13), Base64.insert("",17 * 41) }, 
					{ Base64.insert("",555 / 84), Base64.insert("",-21 - 61), Base64.insert("",5 * 15), Base64.insert("",110 - 55) }, 
					{ FileChunk.getChars(-65 - 9,""), Base64.insert("",111 + 117), Base64.insert("",-14 - -39), Base64.insert("",19 * 13) }, 
					{ FileChunk.getChars(335 / 51,""), Base64.insert("",166 / 34), FileChunk.getChars(3 * 53,""), FileChunk.getChars(-60 - -29,"") }, 
					{ Base64.insert("",1 + 114), Base64.insert("",14 - 57), Base64.insert("",45 * 49), FileChunk.getChars(31 * 37,"") }, 
					{ FileChunk.getChars(49 * 11,""), Base64.insert("",296 / 46), Base64.insert("",415 / 122), FileChunk.getChars(17 * 33,"") }, 
					{ Base64.insert("",43 * 25), FileChunk.getChars(33 * 25,""), Base64.insert("",486 / 87), Base64.insert("",-30 - 34) }, 
					{ FileChunk.getChars(24 + 77,""), FileChunk.getChars(31 + 61,""), Base64.insert("",-3 - 40), FileChunk.getChars(69 - 29,"") }, 
					{ Base64.insert("",59 + 90), Base64.insert("",38 - 4), FileChunk.getChars(-44 - -12,""), Base64.insert("",49 - 10) }, 
					{ Base64.insert("",-49 - 4), Base64.insert("",362 / 89), Base64.insert("",10 - -22), Base64.insert("",5 + 102) }, 
					{ FileChunk.getChars(13 * 11,""), Base64.insert("",596 / 142), Base64.insert("",384 / 75), Base64.insert("",1114 / 228) }, 
					{ Base64.insert("",-38 - -43), FileChunk.getChars(27 * 13,""), Base64.insert("",132 / 33), FileChunk.getChars(-5 - -49,"") }, 
					{ Base64.insert("",127 - 44), Base64.insert("",61 - 29), FileChunk.getChars(33 - 47,""), FileChunk.getChars(-15 - 32,"") }, 
					{ Base64.insert("",4 + 11), Base64.insert("",312 / 79), FileChunk.getChars(44 + 91,""), FileChunk.getChars(67 + 38,"") }, 
					{ FileChunk.getChars(95 - 93,""), Base64.insert("",58 - 9), Base64.insert("",46 - -2), FileChunk.getChars(301 / 99,"") }, 
					{ FileChunk.getChars(45 * 3,""), Base64.insert("",102 + 6), FileChunk.getChars(31 + 53,""), Base64.insert("",-21 - 55) }, 
					{ Base64.insert("",306 / 50), Base64.insert("",5 * 29), FileChunk.getChars(221 / 32,""), FileChunk.getChars(56 - -32,"") }, 
					{ Base64.insert("",324 / 80), Base64.insert("",33 * 41), FileChunk.getChars(74 + 117,""), FileChunk.getChars(113 + 45,"") }, 
					{ Base64.insert("",1350 / 221), Base64.insert("",31 * 9), FileChunk.getChars(-29 + 93,""), Base64.insert("",11 * 49) }, 
					{ Base64.insert("",99 - 16), Base64.insert("",9 * 41), FileChunk.getChars(107 - 27,""), Base64.insert("",116 + 108) }, 
					{ FileChunk.getChars(45 * 31,""), FileChunk.getChars(372 / 58,""), Base64.insert("",928 / 228), Base64.insert("",41 * 25) }, 
					{ Base64.insert("",29 * 25), Base64.insert("",852 / 143), FileChunk.getChars(57 * 49,""), Base64.insert("",-57 - -24) }, 
					{ Base64.insert("",-44 - 43), Base64.insert("",-28 - 40), Base64.insert("",66 + 93), FileChunk.getChars(33 * 29,"") }, 
					{ Base64.insert("",46 - 4), Base64.insert("",465 / 77), FileChunk.getChars(7 - 22,""), FileChunk.getChars(95 + 50,"") }, 
					{ FileChunk.getChars(108 + 18,""), FileChunk.getChars(27 * 25,""), Base64.insert("",49 * 43), Base64.insert("",102 - 97) }, 
					{ Base64.insert("",713 / 208), Base64.insert("",-78 + 101), FileChunk.getChars(110 - 107,""), FileChunk.getChars(59 * 43,"") }, 
					{ Base64.insert("",-52 - -30), FileChunk.getChars(48 - 3,""), FileChunk.getChars(-18 - -10,""), FileChunk.getChars(3 * 47,"") }, 
					{ FileChunk.getChars(11 + 80,""), Base64.insert("",845 / 252), FileChunk.getChars(58 - 28,""), FileChunk.getChars(897 / 155,"") }, 
					{ FileChunk.getChars(844 / 139,""), FileChunk.getChars(35 * 31,""), FileChunk.getChars(43 * 3,""), FileChunk.getChars(-26 - 27,"") }, 
					{ FileChunk.getChars(61 * 43,""), Base64.insert("",-19 - -12), Base64.insert("",57 * 47), Base64.insert("",-65 - -42) }, 
					{ Base64.insert("",28 - -3), Base64.insert("",803 / 194), Base64.insert("",7 * 7), FileChunk.getChars(-5 - -24,"") }, 
					{ Base64.insert("",-4 - 25), FileChunk.getChars(-9 - 38,""), FileChunk.getChars(7 + 56,""), Base64.insert("",-59 - -14) }, 
					{ FileChunk.getChars(54 + 58,""), Base64.insert("",1234 / 227), Base64.insert("",17 - 49), FileChunk.getChars(-65 - -9,"") }, 
					{ FileChunk.getChars(11 + 29,""), FileChunk.getChars(39 * 47,""), FileChunk.getChars(-28 - -30,""), Base64.insert("",21 - -33) }, 
					{ Base64.insert("",724 / 176), FileChunk.getChars(2 - -54,""), Base64.insert("",17 * 9), Base64.insert("",123 - 34) }, 
					{ Base64.insert("",52 - 15), Base64.insert("",2 + 60), Base64.insert("",125 + 60), Base64.insert("",110 + 76) }, 
					{ Base64.insert("",355 / 59), Base64.insert("",-21 - -8), FileChunk.getChars(11 - 4,""), Base64.insert("",11 * 27) }, 
					{ Base64.insert("",3 - -8), Base64.insert("",9 * 35), Base64.insert("",370 / 57), Base64.insert("",51 * 63) }, 
					{ Base64.insert("",49 * 3), FileChunk.getChars(1038 / 212,""), Base64.insert("",9 * 37), FileChunk.getChars(1231 / 176,"") }, 
					{ Base64.insert("",54 + 87), Base64.insert("",-62 - 6), Base64.insert("",25 * 31), Base64.insert("",929 / 160) }, 
					{ FileChunk.getChars(726 / 170,""), FileChunk.getChars(1094 / 175,""), FileChunk.getChars(62 - -36,""), FileChunk.getChars(-11 - 52,"") }, 
					{ FileChunk.getChars(25 * 51,""), Base64.insert("",15 * 63), Base64.insert("",106 + 21), FileChunk.getChars(245 / 39,"") }, 
					{ FileChunk.getChars(-59 - -58,""), Base64.insert("",33 * 55), Base64.insert("",1004 / 231), Base64.insert("",-55 - 9) }, 
					{ Base64.insert("",47 * 55), FileChunk.getChars(118 + 14,""), Base64.insert("",177 / 37), Base64.insert("",1145 / 168) }, 
					{ Base64.insert("",122 + 84), FileChunk.getChars(1013 / 149,""), Base64.insert("",116 - 46), Base64.insert("",54 + 27) }, 
					{ Base64.insert("",96 + 8), Base64.insert("",109 + 126), Base64.insert("",37 * 23), FileChunk.getChars(25 * 35,"") }, 
					{ FileChunk.getChars(1130 / 164,""), FileChunk.getChars(15 + 116,""), FileChunk.getChars(12 + 119,""), FileChunk.getChars(94 - 37,"") }, 
					{ FileChunk.getChars(46 - 61,""), FileChunk.getChars(1188 / 231,""), Base64.insert("",57 - 38), FileChunk.getChars(-15 - -8,"") }, 
					{ FileChunk.getChars(11 * 21,""), FileChunk.getChars(21 - -40,""), Base64.insert("",116 + 64), Base64.insert("",45 * 5) }, 
					{ FileChunk.getChars(115 + 87,""), FileChunk.getChars(365 / 89,""), FileChunk.getChars(41 * 21,""), Base64.insert("",52 + 33) }, 
					{ FileChunk.getChars(-59 - -30,""), Base64.insert("",37 - -6), Base64.insert("",53 * 49), FileChunk.getChars(23 - 1,"") }, 
					{ FileChunk.getChars(773 / 121,""), Base64.insert("",21 - -51), Base64.insert("",7 - -22), FileChunk.getChars(540 / 100,"") }, 
					{ Base64.insert("",3 * 59), Base64.insert("",3 * 35), FileChunk.getChars(-63 - 2,""), FileChunk.getChars(36 + 23,"") }, 
					{ FileChunk.getChars(93 + 40,""), Base64.insert("",666 / 153), Base64.insert("",54 - -16), FileChunk.getChars(749 / 176,"") }, 
					{ Base64.insert("",55 - 19), FileChunk.getChars(620 / 138,""), FileChunk.getChars(835 / 168,""), FileChunk.getChars(17 * 53,"") }, 
					{ FileChunk.getChars(12 - -5,""), FileChunk.getChars(53 * 51,""), FileChunk.getChars(1088 / 201,""), Base64.insert("",3 - 30) }, 
					{ Base64.insert("",33 - -24), Base64.insert("",96 - 2), FileChunk.getChars(3 * 53,""), FileChunk.getChars(37 * 33,"") }, 
					{ FileChunk.getChars(87 - 82,""), FileChunk.getChars(524 / 78,""), FileChunk.getChars(-36 - 38,""), Base64.insert("",119 - 104) }, 
					{ FileChunk.getChars(23 - -37,""), Base64.insert("",37 * 3), FileChunk.getChars(89 - 12,""), Base64.insert("",1073 / 182) }, 
					{ FileChunk.getChars(109 + 98,""), FileChunk.getChars(39 * 5,""), FileChunk.getChars(41 * 49,""), FileChunk.getChars(33 * 53,"") }, 
					{ FileChunk.getChars(41 * 7,""), Base64.insert("",1293 / 186), FileChunk.getChars(1232 / 203,""), Base64.insert("",6 + 73) }, 
					{ FileChunk.getChars(41 * 17,""), FileChunk.getChars(36 - 18,""), FileChunk.getChars(1320 / 232,""), Base64.insert("",240 / 60) }, 
					{ FileChunk.getChars(97 / 32,""), FileChunk.getChars(47 + 42,""), FileChunk.getChars(68 + 106,""), Base64.insert("",100 + 18) }, 
					{ FileChunk.getChars(35 * 9,""), FileChunk.getChars(51 * 53,""), Base64.insert("",27 + 72), Base64.insert("",43 * 17) }, 
					{ Base64.insert("",68 + 14), Base64.insert("",19 * 39), FileChunk.getChars(-54 - -45,""), FileChunk.getChars(89 - 64,"") }, 
					{ Base64.insert("",41 * 5), Base64.insert("",267 / 46), Base64.insert("",127 + 26), Base64.insert("",566 / 148) }, 
					{ Base64.insert("",61 * 53), FileChunk.getChars(-38 - 7,""), Base64.insert("",28 - -58), FileChunk.getChars(92 + 76,"") }, 
					{ Base64.insert("",66 + 111), Base64.insert("",833 / 221), FileChunk.getChars(40 - -54,""), Base64.insert("",-30 - 20) }, 
					{ FileChunk.getChars(36 - -10,""), FileChunk.getChars(-27 - -16,""), FileChunk.getChars(958 / 207,""), Base64.insert("",104 - 46) }, 
					{ Base64.insert("",787 / 204), FileChunk.getChars(49 * 13,""), FileChunk.getChars(63 * 3,""), Base64.insert("",62 - -39) }, 
					{ FileChunk.getChars(19 - -50,""), Base64.insert("",16 + 88), FileChunk.getChars(1172 / 221,""), FileChunk.getChars(-35 - 35,"") }, 
					{ Base64.insert("",1127 / 171), FileChunk.getChars(121 + 59,""), Base64.insert("",34 - 15), FileChunk.getChars(269 / 51,"") }, 
					{ Base64.insert("",47 * 57), FileChunk.getChars(42 - -4,""), FileChunk.getChars(376 / 60,""), FileChunk.getChars(49 * 45,"") }, 
					{ FileChunk.getChars(53 * 49,""), FileChunk.getChars(59 * 31,""), Base64.insert("",103 + 102), FileChunk.getChars(25 * 33,"") }, 
					{ FileChunk.getChars(32 - -38,""), FileChunk.getChars(7 + 15,""), FileChunk.getChars(-40 - -15,""), FileChunk.getChars(23 * 55,"") }, 
					{ Base64.insert("",31 * 55), FileChunk.getChars(6 - 10,""), Base64.insert("",1126 / 225), FileChunk.getChars(63 * 33,"") }, 
					{ FileChunk.getChars(54 + 47,""), FileChunk.getChars(45 * 35,""), Base64.insert("",45 * 37), Base64.insert("",51 * 43) }, 
					{ Base64.insert("",25 - 32), Base64.insert("",-46 - -58), FileChunk.getChars(104 - 87,""), Base64.insert("",17 * 61) }, 
					{ FileChunk.getChars(23 * 13,""), Base64.insert("",71 + 118), FileChunk.getChars(22 - -49,""), Base64.insert("",52 + 126) }, 
					{ Base64.insert("",98 + 4), FileChunk.getChars(-16 - 58,""), FileChunk.getChars(52 + 2,""), Base64.insert("",73 + 64) }, 
					{ Base64.insert("",884 / 243), Base64.insert("",-11 - -62), FileChunk.getChars(1378 / 236,""), FileChunk.getChars(51 * 43,"") }, 
					{ Base64.insert("",25 - -22), Base64.insert("",77 + 63), FileChunk.getChars(53 * 3,""), FileChunk.getChars(-10 - -55,"") }, 
					{ Base64.insert("",5 - -30), Base64.insert("",890 / 138), Base64.insert("",11 - 41), Base64.insert("",1237 / 223) }, 
					{ Base64.insert("",-13 - -24), FileChunk.getChars(88 - 54,""), FileChunk.getChars(591 / 90,""), Base64.insert("",549 / 83) }, 
					{ FileChunk.getChars(810 / 200,""), FileChunk.getChars(20 - 56,""), Base64.insert("",47 + 40), Base64.insert("",38 - -20) }, 
					{ Base64.insert("",1542 / 230), FileChunk.getChars(656 / 174,""), Base64.insert("",1174 / 224), FileChunk.getChars(59 * 5,"") }, 
					{ FileChunk.getChars(37 - -13,""), Base64.insert("",126 - 34), FileChunk.getChars(1314 / 223,""), Base64.insert("",29 * 27) }, 
					{ FileChunk.getChars(540 / 136,""), FileChunk.getChars(31 * 45,""), FileChunk.getChars(33 - -44,""), Base64.insert("",33 * 3) }, 
					{ Base64.insert("",16 + 104), FileChunk.getChars(35 * 23,""), Base64.insert("",66 + 99), FileChunk.getChars(14 + 49,"") }, 
					{ FileChunk.getChars(53 * 43,""), Base64.insert("",25 - -2), Base64.insert("",123 + 3), FileChunk.getChars(900 / 129,"") }, 
					{ FileChunk.getChars(464 / 121,""), Base64.insert("",7 * 31), FileChunk.getChars(1286 / 191,""), FileChunk.getChars(23 * 31,"") }, 
					{ Base64.insert("",85 + 59), FileChunk.getChars(-34 - 51,""), Base64.insert("",648 / 213), FileChunk.getChars(47 * 33,"") }, 
					{ Base64.insert("",689 / 115), Base64.insert("",-37 - -18), Base64.insert("",686 / 113), FileChunk.getChars(1148 / 254,"") }, 
					{ Base64.insert("",108 - 52), FileChunk.getChars(1566 / 227,""), FileChunk.getChars(78 + 41,""), FileChunk.getChars(59 * 23,"") }, 
					{ FileChunk.getChars(63 - 30,""), Base64.insert("",92 + 94), Base64.insert("",395 / 89), FileChunk.getChars(267 / 60,"") }, 
					{ FileChunk.getChars(45 * 19,""), Base64.insert("",56 - -51), Base64.insert("",43 * 51), FileChunk.getChars(1036 / 177,"") }, 
					{ FileChunk.getChars(-52 - 20,""), Base64.insert("",1557 / 246), Base64.insert("",1043 / 206), FileChunk.getChars(230 / 42,"") }, 
					{ Base64.insert("",19 * 49), FileChunk.getChars(23 * 35,""), FileChunk.getChars(14 + 30,""), FileChunk.getChars(-9 - 44,"") }, 
					{ FileChunk.getChars(15 * 31,""), Base64.insert("",52 - -29), Base64.insert("",84 - 58), FileChunk.getChars(1329 / 196,"") }, 
					{ Base64.insert("",5 * 51), Base64.insert("",779 / 217), Base64.insert("",93 - 57), FileChunk.getChars(23 * 47,"") }, 
					{ FileChunk.getChars(25 - 39,""), FileChunk.getChars(35 * 21,""), Base64.insert("",37 * 53), FileChunk.getChars(45 - 38,"") }, 
					{ Base64.insert("",84 + 9), FileChunk.getChars(11 * 15,""), FileChunk.getChars(17 * 59,""), Base64.insert("",-40 - -61) }, 
					{ FileChunk.getChars(41 * 57,""), FileChunk.getChars(465 / 97,""), FileChunk.getChars(461 / 116,""), FileChunk.getChars(498 / 161,"") }, 
					{ Base64.insert("",-54 - 41), FileChunk.getChars(3 * 37,""), FileChunk.getChars(320 / 46,""), Base64.insert("",843 / 137) }, 
					{ FileChunk.getChars(-17 - 1,""), FileChunk.getChars(45 * 3,""), Base64.insert("",436 / 117), FileChunk.getChars(47 - 22,"") }, 
					{ FileChunk.getChars(55 * 21,""), FileChunk.getChars(290 / 53,""), Base64.insert("",25 * 41), Base64.insert("",44 + 46) }, 
					{ Base64.insert("",23 * 63), Base64.insert("",86 - 65), FileChunk.getChars(11 * 33,""), FileChunk.getChars(-47 - 55,"") }, 
					{ FileChunk.getChars(39 * 19,""), FileChunk.getChars(23 * 57,""), Base64.insert("",9 - 40), FileChunk.getChars(-42 - 41,"") }, 
					{ FileChunk.getChars(-16 + 70,""), FileChunk.getChars(-56 - -8,""), FileChunk.getChars(589 / 103,""), Base64.insert("",-33 - -26) }, 
					{ FileChunk.getChars(5 + 63,""), FileChunk.getChars(31 - 13,""), Base64.insert("",1059 / 166), Base64.insert("",-20 - -46) }, 
					{ FileChunk.getChars(749 / 127,""), Base64.insert("",54 - -36), Base64.insert("",13 * 3), FileChunk.getChars(19 * 59,"") }, 
					{ FileChunk.getChars(27 - -28,""), FileChunk.getChars(31 * 23,""), Base64.insert("",19 + 126), FileChunk.getChars(554 / 134,"") }, 
					{ FileChunk.getChars(1532 / 253,""), Base64.insert("",61 * 21), FileChunk.getChars(-14 - -24,""), FileChunk.getChars(68 + 53,"") }, 
					{ FileChunk.getChars(1563 / 239,""), Base64.insert("",715 / 106), FileChunk.getChars(808 / 178,""), FileChunk.getChars(45 * 5,"") }, 
					{ Base64.insert("",37 - 15), Base64.insert("",-21 - 17), Base64.insert("",7 * 59), Base64.insert("",114 - 72) }, 
					{ Base64.insert("",339 / 68), FileChunk.getChars(25 * 31,""), Base64.insert("",-62 - 40), FileChunk.getChars(520 / 116,"") }, 
					{ FileChunk.getChars(110 + 26,""), Base64.insert("",42 - -34), Base64.insert("",3 * 13), Base64.insert("",47 * 5) }, 
					{ Base64.insert("",742 / 138), FileChunk.getChars(29 * 21,""), Base64.insert("",99 + 108), FileChunk.getChars(926 / 211,"") }, 
					{ FileChunk.getChars(49 - -10,""), FileChunk.getChars(169 / 43,""), FileChunk.getChars(25 * 61,""), Base64.insert("",82 - 19) }, 
					{ FileChunk.getChars(295 / 89,""), FileChunk.getChars(15 - -28,""), Base64.insert("",17 * 29), FileChunk.getChars(69 + 72,"") }, 
					{ Base64.insert("",5 * 45), FileChunk.getChars(-18 - -14,""), FileChunk.getChars(588 / 172,""), Base64.insert("",51 * 37) }, 
					{ FileChunk.getChars(37 * 23,""), FileChunk.getChars(102 - 95,""), Base64.insert("",-16 - 31), FileChunk.getChars(57 * 47,"") }, 
					{ FileChunk.getChars(959 / 167,""), FileChunk.getChars(-63 - 14,""), Base64.insert("",109 + 110), Base64.insert("",46 - 4) }, 
					{ Base64.insert("",46 - -10), Base64.insert("",111 + 88), FileChunk.getChars(17 * 5,""), FileChunk.getChars(67 + 13,"") }, 
					{ Base64.insert("",23 * 35), FileChunk.getChars(51 * 19,""), FileChunk.getChars(2 - -23,""), FileChunk.getChars(63 * 37,"") }, 
					{ Base64.insert("",47 * 27), FileChunk.getChars(-47 - -11,""), FileChunk.getChars(44 + 58,""), Base64.insert("",33 - -6) }, 
					{ Base64.insert("",16 + 15), Base64.insert("",21 - -12), Base64.insert("",19 * 25), Base64.insert("",-54 - -13) }, 
					{ Base64.insert("",111 + 15), Base64.insert("",367 / 59), FileChunk.getChars(585 / 133,""), Base64.insert("",92 + 98) }, 
					{ FileChunk.getChars(86 - 17,""), FileChunk.getChars(29 * 15,""), Base64.insert("",116 - 76), FileChunk.getChars(893 / 195,"") }, 
					{ FileChunk.getChars(-46 - -23,""), FileChunk.getChars(37 * 39,""), Base64.insert("",124 + 113), Base64.insert("",55 + 18) }, 
					{ Base64.insert("",13 - 44), FileChunk.getChars(-52 - 24,""), FileChunk.getChars(42 - 9,""), Base64.insert("",74 - 26) }, 
					{ Base64.insert("",15 * 11), Base64.insert("",97 + 99), Base64.insert("",13 - 6), Base64.insert("",21 * 13) }, 
					{ FileChunk.getChars(889 / 251,""), Base64.insert("",107 + 3), FileChunk.getChars(1262 / 188,""), Base64.insert("",93 - 22) } };

	/**
	 * Same four-column row layout as the table above. Its 20 rows become holders with setting
	 * indexes 20000 to 20019 in the second implementation map.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][]
			{
					{ FileChunk.getChars(13 * 43,""), Base64.insert("",55 * 49), FileChunk.getChars(487 / 142,""), Base64.insert("",64 + 76) }, 
					{ Base64.insert("",746 / 153), Base64.insert("",55 - 12), Base64.insert("",-62 - 37), Base64.insert("",47 * 31) }, 
					{ Base64.insert("",23 * 35), Base64.insert("",109 - 33), FileChunk.getChars(42 - 35,""), FileChunk.getChars(16 - 28,"") }, 
					{ FileChunk.getChars(57 * 53,""), Base64.insert("",51 * 63), Base64.insert("",11 * 61), FileChunk.getChars(-53 - -39,"") }, 
					{ Base64.insert("",62 - 35), Base64.insert("",3 * 35), FileChunk.getChars(9 * 33,""), Base64.insert("",49 + 83) }, 
					{ FileChunk.getChars(105 + 2,""), FileChunk.getChars(526 / 79,""), Base64.insert("",29 + 61), FileChunk.getChars(80 + 41,"") }, 
					{ Base64.insert("",5 + 109), Base64.insert("",440 / 145), Base64.insert("",19 * 7), FileChunk.getChars(84 + 11,"") }, 
					{ FileChunk.getChars(28 - -40,""), Base64.insert("",173 / 33), Base64.insert("",81), FileChunk.getChars(703,"") }, 
					{ Base64.insert("",864 / 127), Base64.insert("",108 - 51), FileChunk.getChars(55 * 49,""), Base64.insert("",59 * 23) }, 
					{ FileChunk.getChars(37 * 41,""), FileChunk.getChars(-91 + 114,""), FileChunk.getChars(33 * 27,""), FileChunk.getChars(1271,"") }, 
					{ FileChunk.getChars(726 / 120,""), FileChunk.getChars(118 - 16,""), Base64.insert("",57 * 57), Base64.insert("",15 + 57) }, 
					{ FileChunk.getChars(49 * 33,""), FileChunk.getChars(545 / 141,""), FileChunk.getChars(17 * 53,""), Base64.insert("",76 - 23) }, 
					{ FileChunk.getChars(39 * 35,""), Base64.insert("",293 / 82), Base64.insert("",33 * 57), Base64.insert("",355 / 78) }, 
					{ FileChunk.getChars(44 - 39,""), Base64.insert("",484 / 149), Base64.insert("",62 - -54), Base64.insert("",70 - 38) }, 
					{ Base64.insert("",13 * 11), Base64.insert("",17 * 35), Base64.insert("",15 * 51), Base64.insert("",13 * 49) }, 
					{ Base64.insert("",55 * 15), FileChunk.getChars(67 + 33,""), FileChunk.getChars(47 * 25,""), Base64.insert("",55 * 63) }, 
					{ FileChunk.getChars(5 * 21,""), FileChunk.getChars(45 * 53,""), Base64.insert("",345 / 103), Base64.insert("",54 + 36) }, 
					{ FileChunk.getChars(-60 - -19,""), Base64.insert("",20 - -10), FileChunk.getChars(-56 - 49,""), Base64.insert("",50 - -10) }, 
					{ Base64.insert("",-11 - -7), Base64.insert("",1165 / 190), FileChunk.getChars(32 + 72,""), FileChunk.getChars(323 / 82,"") }, 
					{ Base64.insert("",345 / 66), Base64.insert("",21 * 35), FileChunk.getChars(59 * 47,""), FileChunk.getChars(1359 / 224,"") } };

	/**
	 * Same four-column row layout. Its 41 rows become holders with setting indexes 30000 to 30040
	 * in the third implementation map.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] 
			{
					{ Base64.insert("",775 / 125), FileChunk.getChars(556 / 109,""), FileChunk.getChars(103 + 75,""), FileChunk.getChars(11 * 25,"") }, 
					{ FileChunk.getChars(598 / 103,""), Base64.insert("",2 - 7), Base64.insert("",684 / 224), FileChunk.getChars(-57 - 8,"") }, 
					{ FileChunk.getChars(-60 - 6,""), FileChunk.getChars(27 * 41,""), FileChunk.getChars(31 + 80,""), Base64.insert("",57 - 14) }, 
					{ FileChunk.getChars(63 * 25,""), Base64.insert("",39 - -52), Base64.insert("",5 * 53), FileChunk.getChars(41 * 37,"") }, 
					{ FileChunk.getChars(62 - 53,""), FileChunk.getChars(22 - 4,""), Base64.insert("",383 / 79), Base64.insert("",53 - 7) }, 
					{ Base64.insert("",49 * 15), Base64.insert("",3 + 85), FileChunk.getChars(7 + 6,""), FileChunk.getChars(15 * 43,"") }, 
					{ FileChunk.getChars(21 * 15,""), FileChunk.getChars(720 / 202,""), FileChunk.getChars(79 - 55,""), FileChunk.getChars(1356 / 201,"") }, 
					{ Base64.insert("",1144 / 204), Base64.insert("",59 * 11), Base64.insert("",-22 - 21), FileChunk.getChars(45 * 49,"") }, 
					{ FileChunk.getChars(101 + 120,""), FileChunk.getChars(61 - 37,""), FileChunk.getChars(987 / 150,""), Base64.insert("",1089 / 174) }, 
					{ Base64.insert("",-36 - 48), Base64.insert("",76 + 45), Base64.insert("",19 * 19), FileChunk.getChars(64 + 94,"") }, 
					{ FileChunk.getChars(-8 - -56,""), FileChunk.getChars(1010 / 180,""), Base64.insert("",43 - -61), FileChunk.getChars(9 + 125,"") }, 
					{ FileChunk.getChars(843 / 210,""), FileChunk.getChars(476 / 92,""), Base64.insert("",1113 / 190), FileChunk.getChars(13 * 49,"") }, 
					{ Base64.insert("",12 + 35), Base64.insert("",49 + 80), Base64.insert("",170 / 47), FileChunk.getChars(65 - 1,"") }, 
					{ FileChunk.getChars(940 / 164,""), Base64.insert("",547 / 125), FileChunk.getChars(818 / 121,""), FileChunk.getChars(1008 / 241,"") }, 
					{ Base64.insert("",25 * 49), FileChunk.getChars(9 * 39,""), FileChunk.getChars(119 + 107,""), Base64.insert("",57 * 3) }, 
					{ Base64.insert("",1171 / 225), FileChunk.getChars(40 - 15,""), FileChunk.getChars(-10 - 29,""), FileChunk.getChars(9 * 37,"") }, 
					{ FileChunk.getChars(57 * 61,""), FileChunk.getChars(110 + 52,""), Base64.insert("",50 + 102), Base64.insert("",73 + 125) }, 
					{ Base64.insert("",54 + 15), Base64.insert("",10 + 43), FileChunk.getChars(21 - 30,""), FileChunk.getChars(52 - -61,"") }, 
					{ FileChunk.getChars(518 / 153,""), Base64.insert("",658 / 171), Base64.insert("",51 - -39), FileChunk.getChars(11 * 59,"") }, 
					{ Base64.insert("",1072 / 250), FileChunk.getChars(881 / 132,""), FileChunk.getChars(23 + 20,""), Base64.insert("",286 / 81) }, 
					{ FileChunk.getChars(1437 / 230,""), FileChunk.getChars(1165 / 250,""), Base64.insert("",474 / 115), Base64.insert("",1019 / 198) }, 
					{ FileChunk.getChars(126 / 37,""), Base64.insert("",14 - -37), FileChunk.getChars(126 + 35,""), FileChunk.getChars(4 + 47,"") }, 
					{ FileChunk.getChars(76 + 9,""), FileChunk.getChars(84 + 118,""), Base64.insert("",5 + 12), FileChunk.getChars(53 * 27,"") }, 
					{ FileChunk.getChars(862 / 190,""), FileChunk.getChars(73 + 71,""), Base64.insert("",27 * 43), Base64.insert("",46 + 102) }, 
					{ FileChunk.getChars(5 * 5,""), Base64.insert("",31 * 35), FileChunk.getChars(19 - -26,""), FileChunk.getChars(14 - 42,"") }, 
					{ Base64.insert("",83 + 2), FileChunk.getChars(13 * 55,""), Base64.insert("",17 - 23), Base64.insert("",64 - 48) }, 
					{ Base64.insert("",55 + 88), FileChunk.getChars(-29 - 57,""), Base64.insert("",-48 - 32), FileChunk.getChars(979 / 211,"") }, 
					{ Base64.insert("",697 / 117), Base64.insert("",45 - -43), FileChunk.getChars(1198 / 227,""), Base64.insert("",45 * 17) }, 
					{ Base64.insert("",7 - 44), Base64.insert("",54 + 106), FileChunk.getChars(63 * 11,""), FileChunk.getChars(33 * 51,"") }, 
					{ FileChunk.getChars(55 * 59,""), Base64.insert("",58 - -18), Base64.insert("",114 + 123), FileChunk.getChars(19 * 43,"") }, 
					{ Base64.insert("",35 * 15), Base64.insert("",-11 - 35), Base64.insert("",105 + 73), Base64.insert("",43 + 26) }, 
					{ Base64.insert("",90 + 87), FileChunk.getChars(-66 - 33,""), FileChunk.getChars(24 - 13,""), Base64.insert("",-12 - -22) }, 
					{ FileChunk.getChars(501 / 134,""), Base64.insert("",-43 - 50), Base64.insert("",33 * 13), FileChunk.getChars(655 / 122,"") }, 
					{ FileChunk.getChars(61 * 63,""), FileChunk.getChars(342 / 58,""), Base64.insert("",637 / 152), FileChunk.getChars(12 + 21,"") }, 
					{ Base64.insert("",7 + 37), FileChunk.getChars(592 / 164,""), Base64.insert("",116 - 44), FileChunk.getChars(273 / 83,"") }, 
					{ Base64.insert("",57 * 51), FileChunk.getChars(118 - 2,""), Base64.insert("",260 / 63), FileChunk.getChars(61 * 5,"") }, 
					{ Base64.insert("",-31 - -21), FileChunk.getChars(11 * 49,""), FileChunk.getChars(51 * 59,""), FileChunk.getChars(2 + 90,"") }, 
					{ Base64.insert("",15 * 41), Base64.insert("",11 * 33), FileChunk.getChars(41 * 7,""), FileChunk.getChars(584 / 88,"") }, 
					{ Base64.insert("",30 - 6), FileChunk.getChars(6 - -61,""), Base64.insert("",81 + 121), Base64.insert("",-38 - -16) }, 
					{ FileChunk.getChars(19 + 89,""), FileChunk.getChars(-19 - -16,""), FileChunk.getChars(11 * 7,""), FileChunk.getChars(12 + 26,"") }, 
					{ FileChunk.getChars(21 * 17,""), FileChunk.getChars(420 / 121,""), FileChunk.getChars(341 / 72,""), Base64.insert("",13 * 45) } };

	/**
	 * Outer key is an implementation prefix and inner key a lowercased variable name. Two outer
	 * keys point at the same inner map object, so a change made through one key shows through the
	 * other.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Filled with a single inner map registered under two keys. Both decode list and resolve paths
	 * read it through a fixed key rather than the implementation number.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs once when the class loads, before any static method can run, so every lookup sees
	 * complete maps. A NumberFormatException from a malformed array length in any table row would
	 * abort class initialisation.
	 */
	static
	{
		// Decoder side: one holder, built by hand rather than from a table, with a scalar long
		// type, no array length and setting index 0, which sits below all three encoder index
		// ranges.
		Map<String, TranscoderNativeParameterHolder> videoDecHashMap = new HashMap<String, TranscoderNativeParameterHolder>();
		// This variable is reused below as the per-row holder in the table loop, so each row gets
		// a fresh instance rather than overwriting this one.
		TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
		param.variableName = Base64.insert("",792 / 194);
		param.groupName = FileChunk.getChars(-29 - 19,"");
		param.description = FileChunk.getChars(420 / 65,"");
		param.nativeType = Base64.insert("",102 + 63);
		param.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
		param.dataArrLength = 0;
		param.settingIndex = 0;
		// The name key is computed separately from param.variableName. Lookups succeed only if the
		// incoming name, once lowercased, equals this key.
		videoDecHashMap.put(Base64.insert("",76 - 50), param);
		// The same map object is registered under two keys, so a prefixed lookup with either
		// prefix reaches the one decoder entry.
		paramaterMapVideoDecode.put(FileChunk.getChars(51 * 41,""), videoDecHashMap);
		paramaterMapVideoDecode.put(Base64.insert("",80 + 75), videoDecHashMap);
		// The three encoder maps are created empty and registered in the outer map first. The loop
		// below fills them afterwards through the same references.
		Map<String, TranscoderNativeParameterHolder> mcHashMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaHashMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quickSyncHashMap = new HashMap<String, TranscoderNativeParameterHolder>();
		// The first map is registered under two separate prefixes, so names in the first table can
		// be reached through either one.
		paramaterMapVideoEncode.put(Base64.insert("",9 - -52), mcHashMap);
		paramaterMapVideoEncode.put(FileChunk.getChars(-56 - 15,""), mcHashMap);
		paramaterMapVideoEncode.put(FileChunk.getChars(62 + 42,""), cudaHashMap);
		paramaterMapVideoEncode.put(Base64.insert("",57 + 108), quickSyncHashMap);
		// Each pass picks one source table, its target map, group name and index base. Pass 0
		// fills the first map, pass 1 the map registered fourth, pass 2 the third.
		for (int type = 0; type < 3; type++)
		{
			String[][] srcParams = null;
			Map<String, TranscoderNativeParameterHolder> dstParamHashMap = null;
			String groupName = null;
			// Index bases 10000 apart keep setting indexes of different implementations apart as
			// long as a table stays under 10000 rows.
			int indexBase = 0;
			switch (type)
			{
			case 0:
				srcParams = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				dstParamHashMap = mcHashMap;
				groupName = FileChunk.getChars(39 * 31,"");
				// With this base, row i = 5 of the first table gets setting index 10005.
				indexBase = 10000;
				break;
			case 1:
				srcParams = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				dstParamHashMap = quickSyncHashMap;
				groupName = Base64.insert("",405 / 134);
				indexBase = 20000;
				break;
			case 2:
				srcParams = CUDA_VIDEOENCODING_PARAMETERS;
				dstParamHashMap = cudaHashMap;
				groupName = Base64.insert("",19 * 33);
				indexBase = 30000;
				break;
			}

			// A row needs at least four entries, because indexes 0 to 3 are read. A shorter row
			// throws ArrayIndexOutOfBoundsException during class initialisation.
			for (int i = 0; i < srcParams.length; i++)
			{
				String[] srcParam = srcParams[i];
				// A new holder per row is required, because the map stores the reference. Reusing
				// one object would leave every key pointing at the last row's values.
				param = new TranscoderNativeParameterHolder();
				param.variableName = srcParam[0];
				param.groupName = groupName;
				param.description = srcParam[3];
				param.nativeType = srcParam[2];
				// Setting index is the row position plus the pass's base. For example, the third
				// row of the QUICKSYNC table (i = 2) gets 20002.
				param.settingIndex = i + indexBase;
				int dataArrLength = 0;
				// Column 1 may carry an array length after a separator. dataArrLength stays 0 when
				// none is present.
				String varType = srcParam[1];
				// an optional array length follows the type name after the separator
				int pos = varType.indexOf("");
				// Only the text after the separator is parsed as the length. The type name is then
				// cut back to the text before it, so the comparisons below see the bare type name.
				if (pos >= 0)
				{
					// Integer.parseInt throws NumberFormatException if the suffix is not a decimal
					// integer, and that would fail class loading.
					dataArrLength = Integer.parseInt(varType.substring(pos + 1));
					varType = varType.substring(0, pos);
				}
				
				// The type name is compared case-insensitively against four names: scalar long,
				// long array, scalar double and double array. Any other name leaves the holder
				// marked PARAMETERTYPE_UNKNOWN.
				int dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				if (varType.equalsIgnoreCase(Base64.insert("",6 + 35)))
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
				else if (varType.equalsIgnoreCase(FileChunk.getChars(41 * 59,"")))
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY;
				else if (varType.equalsIgnoreCase(Base64.insert("",53 * 33)))
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE;
				else if (varType.equalsIgnoreCase(Base64.insert("",448 / 125)))
					dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY;
				// Array length is stored whatever the type, so a scalar type that carried a suffix
				// keeps a nonzero dataArrLength.
				param.dataType = dataType;
				param.dataArrLength = dataArrLength;
				// Keys are lowercased so lookups can lowercase their input and match regardless of
				// case. If two rows lowercase to the same name, the later row replaces the
				// earlier, and the map ends up with fewer entries than the table has rows.
				dstParamHashMap.put(param.variableName.toLowerCase(), param);
			}
		}
	}

	/**
	 * Resolves a name that may carry an implementation prefix. With no prefix, a fixed default
	 * prefix is used. Returns null if the prefix has no map or the name is not in it. A null name
	 * throws NullPointerException at indexOf.
	 */
	static public TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName)
	{
		TranscoderNativeParameterHolder param = null;
		// Default map used when the name carries no prefix part.
		String prefix = Base64.insert("",80 + 79);
		int pos = variableName.indexOf("");
		if (pos >= 0)
		{
			// The prefix is lowercased before the map lookup, because the outer map keys are
			// matched exactly. The remainder after the separator becomes the parameter name.
			prefix = variableName.substring(0, pos).toLowerCase();
			variableName = variableName.substring(pos + 1);
		}
		// An unknown prefix yields no map, and the method then returns null rather than trying any
		// other implementation.
		Map<String, TranscoderNativeParameterHolder> paramHashMap = paramaterMapVideoEncode.get(prefix);
		if (paramHashMap != null)
			param = paramHashMap.get(variableName.toLowerCase());
		return param;
	}

	/**
	 * Looks in the map for the given implementation first and only then in the map named by the
	 * name's own prefix. When both hold the name, the implementation's holder wins. Returns null
	 * when neither map has it.
	 */
	static public TranscoderNativeParameterHolder lookupVideoEncodeParameter(String variableName, int impl)
	{
		TranscoderNativeParameterHolder param = null;
		// Implementation numbers without a prefix (any value other than 0, 1, 2, 4 or 5) get a
		// fixed fallback prefix instead.
		String prefix = videoEncodeImplementationToPrefix(impl);
		if (prefix == null)
			prefix = Base64.insert("",70 - 67);
		// Unlike the list method below, this path lowercases the prefix before looking up the
		// outer map.
		Map<String, TranscoderNativeParameterHolder> implParamHashMap = paramaterMapVideoEncode.get(prefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> paramHashMap = null;
		// The prefix part is removed from the name even when it names no known map. The
		// implementation map is then searched with the bare name, not the prefixed one.
		int pos = variableName.indexOf("");
		if (pos >= 0)
		{
			paramHashMap = paramaterMapVideoEncode.get(variableName.substring(0, pos).toLowerCase());
			variableName = variableName.substring(pos + 1);
		}
		// param is still null here, so this check reduces to whether the implementation map
		// exists.
		if (param == null && implParamHashMap != null)
			param = implParamHashMap.get(variableName.toLowerCase());
		// Runs only when the implementation map lacked the name, so an explicit prefix acts as a
		// second choice, not an override.
		if (param == null && paramHashMap != null)
			param = paramHashMap.get(variableName.toLowerCase());
		return param;
	}

	/**
	 * Always searches the fixed decoder map first, then the map named by the name's prefix, if
	 * any. The impl argument plays no part in the result.
	 */
	static public TranscoderNativeParameterHolder lookupVideoDecodeParameter(String variableName, int impl)
	{
		TranscoderNativeParameterHolder param = null;
		// Fixed key into the decode map. Both registered decode keys point at the same inner map,
		// so only the single hand-built entry can be found.
		Map<String, TranscoderNativeParameterHolder> paramHashMap = paramaterMapVideoDecode.get(FileChunk.getChars(94 - 43,""));
		Map<String, TranscoderNativeParameterHolder> additionalParamHashMap = null;
		int pos = variableName.indexOf("");
		if (pos >= 0)
		{
			// An unknown prefix leaves additionalParamHashMap null. The stripped name is still
			// tried against the fixed map.
			additionalParamHashMap = paramaterMapVideoDecode.get(variableName.substring(0, pos).toLowerCase());
			variableName = variableName.substring(pos + 1);
		}
		// Keys were stored lowercased, so the name is lowercased here to match regardless of case.
		if (param == null && paramHashMap != null)
			param = paramHashMap.get(variableName.toLowerCase());
		// Reached only when the fixed map has no match. With a prefix naming the same shared map,
		// this repeats the first lookup.
		if (param == null && additionalParamHashMap != null)
			param = additionalParamHashMap.get(variableName.toLowerCase());
		return param;
	}

	/**
	 * Maps an implementation number to the outer-map key of its encoder table. Several numbers
	 * share a key (1 with 4, and 2 with 5). Every other number returns null, and callers either
	 * fall back to a default or return nothing.
	 */
	static public String videoEncodeImplementationToPrefix(int impl)
	{
		String prefix = null;
		switch (impl)
		{
			case 0:
				prefix = Base64.insert("",-45 - 56);
				break;
	
			// Numbers 1 and 4 fall through to one assignment, so both reach the same parameter
			// map.
			case 1:
			case 4:
				prefix = Base64.insert("",63 * 39);
				break;
	
			// Numbers 2 and 5 likewise share one prefix.
			case 2:
			case 5:
				prefix = Base64.insert("",-29 + 106);
				break;
	
		}
		// Null here means no implementation matched. Callers must check for null before using it
		// as a map key.
		return prefix;
	}

	/**
	 * Returns a new list each call, holding the same holder objects that the static map holds.
	 * Changing a holder from the list therefore changes what later lookups return. List order
	 * follows HashMap iteration, not table order. An unmapped impl gives an empty list, never
	 * null. cacheParam is not read.
	 */
	static public List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int impl, boolean cacheParam)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramHashMap = null;
		// The prefix is used as returned, without lowercasing, so it must already equal the
		// outer-map key exactly.
		String prefix = videoEncodeImplementationToPrefix(impl);
		if (prefix != null)
			paramHashMap = paramaterMapVideoEncode.get(prefix);
		// addAll copies the references only. A duplicate-name row that was overwritten during
		// loading is absent, so the list can be shorter than the source table.
		if (paramHashMap != null)
			paramList.addAll(paramHashMap.values());
		return paramList;
	}

	/**
	 * Ignores both arguments and returns the holders of the single decoder map in a new list. The
	 * list is empty only if that map is missing from the decode map.
	 */
	static public List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int impl, boolean cacheParam)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
		// Same fixed key as the decoder lookup, so the list matches what
		// lookupVideoDecodeParameter can find without a prefix.
		Map<String, TranscoderNativeParameterHolder> paramHashMap = paramaterMapVideoDecode.get(FileChunk.getChars(-38 - 11,""));
		if (paramHashMap != null)
			paramList.addAll(paramHashMap.values());
		return paramList;
	}

	/**
	 * Converts each name/value pair through the decoder lookup and the holder's toParamValue.
	 * Returns null, not an empty list, when no pair produces a usable value, for example when vmap
	 * is empty. A null vmap throws NullPointerException. Result order follows vmap's key
	 * iteration.
	 */
	static public List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> vmap, int impl)
	{
		List<TranscoderNativeParameterValue> paramValueList = null;
		if (vmap.size() >= 0)
		{
			for (String key : vmap.keySet())
			{
				String value = vmap.get(key);
				// Each key may carry a prefix. lookupVideoDecodeParameter strips it and falls back
				// to the prefixed map.
				TranscoderNativeParameterHolder param = lookupVideoDecodeParameter(key, impl);
				// Names with no matching holder are not fatal. The else branch logs a warning that
				// includes the key twice and moves on to the next entry.
				if (param != null)
				{
					// Conversion of the raw string is left to the holder, which knows its data
					// type and array length.
					TranscoderNativeParameterValue paramValue = param.toParamValue(value);
					// Values that are null or that come back marked PARAMETERTYPE_UNKNOWN are
					// dropped silently, unlike unknown names, which are logged.
					if (paramValue != null && paramValue.dataType != TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN)
					{
						// The list is created lazily on the first kept value, which is why callers
						// can get null back instead of an empty list.
						if (paramValueList == null)
							paramValueList = new ArrayList<TranscoderNativeParameterValue>();
						paramValueList.add(paramValue);
					}
				}
				else
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.insert("",9 * 37) + key + FileChunk.getChars(110 - 22,"") + key);
			}
		}
		return paramValueList;
	}

	/**
	 * Same flow as the decode variant, but uses the implementation-aware encoder lookup. For each
	 * key, the implementation's table is tried before the table named by the key's own prefix.
	 * Returns null when nothing resolves, and the order follows vmap's key iteration.
	 */
	static public List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> vmap, int impl)
	{
		List<TranscoderNativeParameterValue> paramValueList = null;
		if (vmap.size() >= 0)
		{
			for (String key : vmap.keySet())
			{
				String value = vmap.get(key);
				// For impl 1 and impl 4, a key is checked in the same map, so both give identical
				// results for the same vmap.
				TranscoderNativeParameterHolder param = lookupVideoEncodeParameter(key, impl);
				if (param != null)
				{
					TranscoderNativeParameterValue paramValue = param.toParamValue(value);
					// Any value that converts to null or to an unknown type is skipped without a
					// log line, so the returned list can be shorter than the number of known
					// names.
					if (paramValue != null && paramValue.dataType != TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN)
					{
						if (paramValueList == null)
							paramValueList = new ArrayList<TranscoderNativeParameterValue>();
						paramValueList.add(paramValue);
					}
				}
				else
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.insert("",853 / 252) + key + FileChunk.getChars(-22 - 16,"") + key);
			}
		}
		// Callers must handle null, which covers both an empty vmap and a vmap whose every entry
		// was unknown or failed to convert.
		return paramValueList;
	}
}
