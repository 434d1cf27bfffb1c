"""Numbers shared by the data modules: the animation sets of /bin/animation.bin (the index into
ActorTypes.animations) and the behaviour codes of the actor classes."""

# animation sets
HERO1 = 0        # the first hero (start hero): HeroPlayer.switchSuit sets typeId 0 / 1
HERO2 = 1        # the second hero (switch with key 7)
NPC = 2          # villagers, shopkeeper, save point
ENEMY = 3        # class 100, the foot soldier
SHOOTER = 4      # class 102
BOSS = 5         # class 105
CHARGER = 6      # class 106
TRAP = 7         # class 300
PROJECTILE = 8   # class 500: arrows, fire, enemy shots
OBJECTS = 9      # solid blocks 301/305/601, doors 302/303, lever 304, switch lamp 4
ROCKS = 10       # 306 turret, 308/408 falling rocks
PICKUPS = 11     # 404 item, 405 money
BREAKABLE = 12   # 406
ONESHOT = 13     # 501
LEVER = 14       # lever 304, door handles 302/303 (scene 0's map objects)
LAMP = 15        # switch lamp 4, the lock targets of the selection mode (scene 17)
LEVEL_UP = 50    # ActorTypes.levelAnim
STATUS = 51      # ActorTypes.statusAnim
EXPLOSION = 52   # ActorTypes.explosionAnim
NOTE = 53        # ActorTypes.noteAnim
EFFECTS = 54     # hit sparks, freeze/poison, skill effects
SPEAKER = 55     # ActorTypes.speakerAnimation (dialog portraits)
ICONS = 56       # ActorTypes.iconSetIndex (item and menu icons)
HUD = 60         # the HUD skill row
SET_COUNT = 61   # GameData.partCount
