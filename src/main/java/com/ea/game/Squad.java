/*
 * Holds one team's match state: score, fouls, timeouts, bit flags, a roster of up to 16 players
 * with an 18-int stat row each, and five on-court Vehicle slots. configure loads the roster from
 * SeasonData, and assignSlots binds players to slots, so every slot must already hold a Vehicle
 * from resetSlot. The order array maps formation spots to slots. The formation methods set vehicle
 * modes and target points, and readState and writeState save everything in one fixed sequence.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Squad {
	int score;
	int timeoutsLeft;
	int teamId;
	int playerCount;
	int side;
	int teamFouls;
	/**
	 * Bit 1 marks the squad as mirrored, bit 3 as locked and bit 4 as the winner.
	 */
	int flags;
	int formationZone;
	int ballZone;
	int offsetX;
	int offsetY;
	int offsetZ;
	Squad opponent;
	Vehicle[] slots;
	Tuning[] players;
	/**
	 * One stat row per roster entry, indexed like players.
	 */
	int[][] rows = new int[16][18];
	/**
	 * order[spot] is the slot index assigned to that formation spot; it starts as the identity and
	 * resetFormation swaps entries.
	 */
	int[] order = new int[5];

	public Squad() {
		this.formationZone = -1;
		this.ballZone = -1;
		// Slots start null; resetSlot fills them, and assignSlots dereferences every one.
		this.slots = new Vehicle[5];
		this.players = new Tuning[16];
		
		for (int i = 0; i < 5; i++)
			this.order[i] = i;
	}

	/**
	 * Replaces the vehicle in a slot with a freshly reset one; slot -1 does nothing, and the side
	 * argument is not used.
	 */
	public final void resetSlot(int slot, int side) {
		if (slot == -1)
			return;
		this.slots[slot] = new Vehicle();
		this.slots[slot].reset();
	}

	public final void configure(int teamIndex, int side, Squad opponent) throws IOException {
		int[] header = SeasonData.getTeamRow(teamIndex);        // team record
		int[] indices = SeasonData.getRoster(teamIndex);         // player indices
		
		this.teamId = teamIndex;
		// Column 3 of the team row gives the roster size, which bounds every roster loop below.
		this.playerCount = header[3];
		this.side = side;
		this.opponent = opponent;
		this.flags = ResourceManager.setBit(this.flags, 3, false);
		
		int scaler = 64880;                        // about 0.99 in 16.16 fixed point
		
		for (int i = 0; i < this.playerCount; i++) {
			Tuning player = SeasonData.readPlayer(indices[i]);
			// For team ids of 30 and up, roster order picks the starters: assignSlots turns
			// formationSlot i into slot 4 - i, so players 0 to 4 fill slots 4 to 0.
			if (this.teamId >= 30)
				player.formationSlot = i;
			
			this.players[i] = player;
			player.squadTeamId = teamIndex;
			// Example: a speed of 65536 becomes 64880 after scaling.
			player.sprintSpeed = ResourceManager.fixedMultiply(player.sprintSpeed, scaler);
			player.runSpeed = ResourceManager.fixedMultiply(player.runSpeed, scaler);
			SeasonData.resetStatRow(player.id, this.rows[i]);                  // fill this player's row
		}

		this.assignSlots();
	}

	public final void setWinner(boolean won) {
		this.flags = ResourceManager.setBit(this.flags, 4, won);
	}

	/**
	 * On the shooter's side, the other four players take the four offsets in slot order, and the
	 * shooter stands on the x axis in mode 5. The other squad fills all five offsets in mode 6.
	 * Both coordinates are negated when the shooter does not attack right. On its own side, the
	 * shooter must be one of this squad's slots, since only four spots exist for the others.
	 */
	public final void arrangeFormation(Vehicle shooter) {
		boolean flip = !shooter.attacksRight;
		if (shooter.side == this.side) {
			int[][] offsets = new int[4][2];       // x,y
			offsets[0][0] = 760217;
			offsets[0][1] = -183500;
			offsets[1][0] = 760217;
			offsets[1][1] = 183500;
			offsets[2][0] = 393216;
			offsets[2][1] = -196608;
			offsets[3][0] = 393216;
			offsets[3][1] = 196608;
			int slotIndex = 0;
			for (int i = 0; i < 5; i++) {
				if (this.slots[i] != shooter) {
					Vehicle vehicle = this.slots[i];
					vehicle.setState(0);
					this.slots[i].placeAt(offsets[slotIndex][0] * (flip ? -1 : 1), offsets[slotIndex][1] * (flip ? -1 : 1));
					this.slots[i].applyFlags(57341, false);
					this.slots[i].faceBasket(true);
					this.slots[i].setMode(6);
					++slotIndex;
				}
			}
			shooter.setState(0);
			shooter.placeAt((flip ? -526543 : 526543), 0);
			shooter.applyFlags(57341, false);
			shooter.faceBasket(true);
			shooter.applyFlags(256, true);
			shooter.setMode(5);
		} else {
			int[][] offsets = new int[5][2];
			offsets[0][0] = 838860;
			offsets[0][1] = -183500;
			offsets[1][0] = 838860;
			offsets[1][1] = 183500;
			offsets[2][0] = 681574;
			offsets[2][1] = -183500;
			offsets[3][0] = 412876;
			offsets[3][1] = -249036;
			offsets[4][0] = 412876;
			offsets[4][1] = 249036;
			for (int i = 0; i < 5; i++) {
				Vehicle vehicle = this.slots[i];
				vehicle.setState(0);
				this.slots[i].placeAt(offsets[i][0] * (flip ? -1 : 1), offsets[i][1] * (flip ? -1 : 1));
				this.slots[i].applyFlags(57341, false);
				this.slots[i].faceBasket(true);
				this.slots[i].setMode(6);
			}
		}
	}

	public final void resetFormation(Vehicle active) {
		if (active.side == this.side) {
			for (int i = 0; i < 5; i++) {
				Vehicle vehicle = this.slots[i];
				vehicle.setMode(0);
			}
		} else {
			for (int i = 0; i < 5; i++) {
				Vehicle vehicle = this.slots[i];
				vehicle.setMode(1);
			}
		}
	}

	/**
	 * When inbounding, slot 2 goes to mode 3 and is returned while the rest go to mode 2;
	 * otherwise all five go to mode 1 and null is returned.
	 */
	public final Vehicle setUpInbound(boolean inbounding) {
		for (int i = 0; i < 5; i++) {
			Vehicle vehicle = this.slots[i];
			if (i == 2 && inbounding)
				vehicle.setMode(3);
			else
				vehicle.setMode(inbounding ? 2 : 1);
		}

		return inbounding ? this.slots[2] : null;
	}

	/**
	 * Six or more fouls always count, and after period 3 nothing less does. Earlier thresholds are
	 * 2, 3 and 4 for periods 0 to 2, and period 3 needs 5 or more with the clock above 120000.
	 * Example: 3 fouls in period 1 returns true, while 5 fouls in period 3 at clock 90000 returns
	 * false.
	 */
	public static boolean isInFoulTrouble(int fouls) {
		int period = SeasonData.getPeriod();
		if (fouls >= 6)
			return true;
		if (period > 3)
			return false;
		if (period == 0 && fouls >= 2)
			return true;
		if (period == 1 && fouls >= 3)
			return true;
		if (period == 2 && fouls >= 4)
			return true;
		if (period == 3 && fouls > 4 && SeasonData.getClock() > 120000)
			return true;
		return false;
	}

	/**
	 * Caps the score at 999; negative deltas are applied with no floor.
	 */
	public final void addScore(int delta) {
		this.score += delta;
		if (this.score > 999)
			this.score = 999;
	}

	/**
	 * formationSlot 0 to 4 maps to slot 4 to 0, stopping after five matches, and players with a
	 * larger formationSlot are skipped. Any slot left unmatched keeps roster index 0.
	 */
	public final void assignSlots() {
		int[] slotIndices = new int[5];
		int found = 0;
		for (int i = 0; i < this.playerCount && found < 5; i++) {
			int slot = 4 - this.players[i].formationSlot;
			if (slot >= 0) {
				slotIndices[slot] = i;
				found++;
			}
		}

		for (int i = 0; i < 5; i++) {
			int rosterIndex = slotIndices[i];
			this.slots[i].init(i, this.players[rosterIndex], this.rows[rosterIndex], this.side, this);
		}
	}

	/**
	 * Uses the ball owner, or the last carrier when there is none. If that player is on this
	 * squad, the carrier's spot is swapped with the first spot whose zone equals formationZone.
	 * Then each vehicle in mode 0 or 2 gets its spot and, unless its aiState is 10, a target
	 * point.
	 */
	public final void resetFormation() {
		Vector3 vec = ResourceManager.newVector();
		Vehicle carrier = SeasonData.getBallOwner();
		if (carrier == null)
			carrier = SeasonData.getLastCarrier();
		if (carrier != null) {
			vec.copyFrom(carrier.getPosition());
			if (carrier.side == this.side) {
				int carrierSlot = carrier.slot;
				int carrierIndex = 0;
				// If the carrier's slot is not found, spot 0 is used.
				for (int slot = 0; slot < 5; ++slot) {
					if (this.order[slot] == carrierSlot) {
						carrierIndex = slot;
						break;
					}
				}

				for (int index = 0; index < 5; ++index) {
					if (SeasonData.getSpotZone(index, this.formationZone) == this.formationZone) {
						if (index != carrierIndex) {
							// The XOR swap is guarded by index != carrierIndex because swapping an
							// element with itself this way would zero it.
							int[] arr = this.order;
							arr[index] ^= this.order[carrierIndex];
							arr[carrierIndex] ^= this.order[index];
							arr[index] ^= this.order[carrierIndex];
						}
						break;
					}
				}
			}
		}

		for (int i = 0; i < 5; ++i) {
			Vehicle vehicle = this.slots[this.order[i]];
			int idx = i;
			if (vehicle.mode == 0 || vehicle.mode == 2) {
				vehicle.formationSpot = idx;
				final Vector3 target = ResourceManager.newVector();
				vehicle.squad.getFormationPoint(idx, target);
				if (vehicle.aiState != 10)
					vehicle.setTargetPoint(target.x, target.z);
				ResourceManager.freeVector(target);
			}
		}

		ResourceManager.freeVector(vec);
	}

	/**
	 * Fetches the spot for the current zone, negates x unless the squad is mirrored, then keeps
	 * the point clear of the ball owner.
	 */
	public final void getFormationPoint(int spot, Vector3 out) {
		SeasonData.getFormationPoint(spot, this.formationZone, out);
		if (!this.isMirrored())
			out.x = -out.x;
		
		if (SeasonData.getBallOwner() != null) {
			Vehicle carrier = SeasonData.getBallOwner();
			Vector3 offset = ResourceManager.newVector();
			offset.setDifference(out, carrier.getPosition());
			// 199754 squared in 16.16 fixed point is about 608851, so a spot inside that radius is
			// pushed out to the radius along the line from the carrier.
			if (offset.lengthSquared() < 608851) {
				offset.normalize();
				offset.scale(199754);
				out.setSum(offset, carrier.getPosition());
			}
			
			ResourceManager.freeVector(offset);
		}
	}

	/**
	 * Reads in exactly the order writeState writes; the two leading header ints are read and
	 * discarded.
	 */
	public final void readState(DataInputStream input) throws IOException {
		input.readInt();
		input.readInt();
		
		for (int i = 0; i < 5; ++i)
			this.slots[i].readState(input);

		for (int i = 0; i < 16; ++i)
			SeasonData.readRow(this.rows[i], input);

		this.score = input.readInt();
		this.timeoutsLeft = input.readInt();
		this.teamId = input.readInt();
		this.side = input.readInt();
		this.teamFouls = input.readInt();
		this.flags = input.readInt();
		this.formationZone = input.readInt();
		this.ballZone = input.readInt();
		// Offsets travel as single bytes, so only values from -128 to 127 survive a save.
		this.offsetX = input.readByte();
		this.offsetY = input.readByte();
		this.offsetZ = input.readByte();
		int slot;
		for (slot = 0; slot < 5; ++slot)
			this.order[slot] = input.readInt();

		// Saved player ids rebind any slot whose current player differs, looking the id up in the
		// roster.
		for (slot = 0; slot < 5; ++slot) {
			int playerId = input.readInt();
			
			if (this.slots[slot].tuning.id != playerId) {
				int rosterIdx = -1;
				
				for (int j = 0; j < this.playerCount; ++j) {
					if (this.players[j].id == playerId) {
						rosterIdx = j;
						break;
					}
				}

				this.slots[slot].init(this.slots[slot].slot, this.players[rosterIdx], this.rows[rosterIdx], this.side, this);
			}
		}
	}

	public final void writeState(DataOutputStream output) throws IOException {
		// The marker and 13 are written first, and readState skips them.
		output.writeInt(-1430580684);
		output.writeInt(13);
		
		for (int i = 0; i < 5; ++i)
			this.slots[i].writeState(output);

		for (int i = 0; i < 16; ++i)
			SeasonData.writeRow(this.rows[i], output);

		output.writeInt(this.score);
		output.writeInt(this.timeoutsLeft);
		output.writeInt(this.teamId);
		output.writeInt(this.side);
		output.writeInt(this.teamFouls);
		output.writeInt(this.flags);
		output.writeInt(this.formationZone);
		output.writeInt(this.ballZone);
		output.writeByte((byte) this.offsetX);
		output.writeByte((byte) this.offsetY);
		output.writeByte((byte) this.offsetZ);
		
		int i;
		for (i = 0; i < 5; ++i)
			output.writeInt(this.order[i]);

		for (i = 0; i < 5; ++i) {
			output.writeInt(this.slots[i].tuning.id);
		}
	}

	public final Tuning findPlayer(int playerId) {
		for (int i = 0; i < this.playerCount; ++i) {
			if (this.players[i].id == playerId)
				return this.players[i];
		}

		return null;
	}

	public final void fillSlotIds(final short[] output) {
		for (int i = 0; i < 5; ++i) {
			Vehicle vehicle = this.slots[i];
			output[i] = (short) vehicle.tuning.id;
		}

	}

	/**
	 * Writes the ids of roster players who are not on court, then pads with -1 up to 11 entries,
	 * so output needs room for at least 11.
	 */
	public final void fillBenchIds(final short[] output) {
		int idx = 0;
		
		for (int i = 0; i < this.playerCount; ++i) {
			boolean onBench = true;
			
			for (int j = 0; j < 5; ++j) {
				if (this.slots[j].tuning.id == this.players[i].id) {
					onBench = false;
					break;
				}
			}

			if (onBench)
				output[idx++] = (short) this.players[i].id;
		}

		while (idx < 11)
			output[idx++] = -1;
	}

	public final boolean isMirrored() {
		return ResourceManager.testBit(this.flags, 1);
	}

	/**
	 * Returns target so the copy can be used inline.
	 */
	public final int[] copyRow(int rosterIndex, int[] target) {
		System.arraycopy(this.rows[rosterIndex], 0, target, 0, 18);
		return target;
	}

	public final boolean isLocked() {
		return ResourceManager.testBit(this.flags, 3);
	}

	/**
	 * Decrements only when asked, and the count is not floored at zero.
	 */
	public final void callTimeout(boolean decrementCounter) {
		if (decrementCounter)
			--this.timeoutsLeft;
	}
}
