package unnamed;

public interface GameData {
static int[][] indexGroups=new int[][]{
new int[]{
3,
-1},
new int[]{
-1},
new int[]{
5,
6},
new int[]{
18,
19,
20,
27,
21,
22,
23,
28,
24,
25,
26,
29},
new int[]{
40},
new int[]{
0},
new int[]{
7,
8,
10,
11,
13,
12,
9,
14,
15,
1},
new int[0],
new int[0],
new int[]{
30,
36,
35,
34,
2,
31},
new int[]{
16,
17},
new int[]{
37,
38},
new int[]{
41},
new int[]{
42,
45},
new int[]{
37},
new int[]{
43},
new int[]{
39},
};

}
