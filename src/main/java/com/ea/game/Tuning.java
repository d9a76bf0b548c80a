package com.ea.game;

import unnamed.TextBuffer;

/** One player's static record, filled by SeasonData.readPlayer(int) from a bit-packed record of the player database. */
final class Tuning {
    /**
     * Also the key that lineups, benches and stat rows use to find the player, so it must stay as
     * read.
     */
    int teamIndex;          // field 0: team the player belongs to
    int id;                 // field 1: player id (lineups, benches, stat rows)
    TextBuffer firstName;        // field 2: first name
    TextBuffer lastName;      // field 3: last name
    TextBuffer shortName;   // "F. Lastname", built from firstName and lastName
    int position;         // field 4: position 0..4 (guards, forwards, centre)
    /**
     * For example, formationSlot 4 gives court slot 0 and formationSlot 0 gives court slot 4.
     */
    int formationSlot;      // field 5: starting slot (4 - formationSlot = court slot; negative = bench)
    int jerseyNumber;           // field 6: jersey number
    int heightInches;              // field 10: height in inches
    int threePointRating, insideRating, midRangeRating, freeThrowRating, passRating, dunkRating, blockRating, ballHandlingRating, stealRating, jumpRating, reboundRating, offenseRating, defenseRating, staminaRating, drawFoulRating, overallRating; // ratings 0..100 (fields 13..28)
    int packedFlags;        // field 29: bit 8 = player of a locked team
    /**
     * 16.16 fixed point: 65536 stands for 1.0, so 98304 is 1.5 m/s.
     */
    int sprintSpeed;        // 16.16 m/s
    int runSpeed;           // 16.16 m/s, 3/4 of sprintSpeed
    int jumpHeight;           // 16.16 jump height in m
    int radius;             // 16.16 body radius, a third of the height
    int radiusSquared;              // 16.16 radius squared
    int halfHeight;             // 16.16 half the body height
    int idleLimit;          // ms the ball may be held before play goes on
    int bodyOffset;         // height offset of the selection marker
    int squadTeamId;            // team the record was loaded for (Squad.configure)
}
