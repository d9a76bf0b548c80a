package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Squad {
	int morale;
	int remaining;
	int teamId;
	int unitCount;
	int team;
	int extra;
	int flags;
	int targetId;
	int pendingId;
	int offsetX;
	int offsetY;
	int offsetZ;
	Squad parent;
	Vehicle[] slots;
	Tuning[] units;
	int[][] rows = new int[16][18];
	int[] order = new int[5];

	public Squad() {
		this.targetId = -1;
		this.pendingId = -1;
		this.slots = new Vehicle[5];
		this.units = new Tuning[16];
		
		for (int i = 0; i < 5; i++)
			this.order[i] = i;
	}

	public final void resetSlot(int slot, int type) {
		if (slot == -1)
			return;
		this.slots[slot] = new Vehicle();
		this.slots[slot].reset();
	}

	public final void configure(int squadVersion, int team, Squad parent) throws IOException {
		int[] header = SeasonData.getTeamRow(squadVersion);        // team record
		int[] indices = SeasonData.getRoster(squadVersion);         // player indices
		
		this.teamId = squadVersion;
		this.unitCount = header[3];
		this.team = team;
		this.parent = parent;
		this.flags = ResourceManager.setBit(this.flags, 3, false);
		
		int scaler = 64880;                        // about 0.99 in 16.16 fixed point
		
		for (int i = 0; i < this.unitCount; i++) {
			Tuning player = SeasonData.readPlayer(indices[i]);
			if (this.teamId >= 30)
				player.formationSlot = i;
			
			this.units[i] = player;
			player.version = squadVersion;
			player.sprintSpeed = ResourceManager.fixedMultiply(player.sprintSpeed, scaler);
			player.runSpeed = ResourceManager.fixedMultiply(player.runSpeed, scaler);                  // fill this player's row
			SeasonData.resetStatRow(player.id, this.rows[i]);
		}

		this.assignSlots();
	}

	public final void setOptionFlag(boolean on) {
		this.flags = ResourceManager.setBit(this.flags, 4, on);
	}

	public final void arrangeFormation(Vehicle leader) {
		Vehicle ld = leader;
		boolean flip = !leader.attacksRight;
		if (leader.side == this.team) {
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
				if (this.slots[i] != leader) {
					Vehicle vehicle = this.slots[i];
					vehicle.setState(0);
					this.slots[i].placeAt(offsets[slotIndex][0] * (flip ? -1 : 1), offsets[slotIndex][1] * (flip ? -1 : 1));
					this.slots[i].applyFlags(57341, false);
					this.slots[i].faceBasket(true);
					this.slots[i].setMode(6);
					++slotIndex;
				}
			}
			Vehicle vehicle = leader;
			leader.setState(0);
			leader.placeAt((flip ? -526543 : 526543), 0);
			leader.applyFlags(57341, false);
			leader.faceBasket(true);
			leader.applyFlags(256, true);
			leader.setMode(5);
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
		Vehicle activeRef = active;
		if (active.side == this.team) {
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

	public final Vehicle selectSlot(boolean highlightMode) {
		for (int i = 0; i < 5; i++) {
			Vehicle vehicle = this.slots[i];
			if (i == 2 && highlightMode)
				vehicle.setMode(3);
			else
				vehicle.setMode(highlightMode ? 2 : 1);
		}

		return highlightMode ? this.slots[2] : null;
	}

	public static boolean canUse(int playerType) {
		int level = SeasonData.getPeriod();
		if (playerType >= 6)
			return true;
		if (level > 3)
			return false;
		if (level == 0 && playerType >= 2)
			return true;
		if (level == 1 && playerType >= 3)
			return true;
		if (level == 2 && playerType >= 4)
			return true;
		if (level == 3 && playerType > 4 && SeasonData.getClock() > 120000)
			return true;
		return false;
	}

	public final void addScore(int delta) {
		this.morale += delta;
		if (this.morale > 999)
			this.morale = 999;
	}

	public final void assignSlots() {
		int[] slotIndices = new int[5];
		int found = 0;
		for (int i = 0; i < this.unitCount && found < 5; i++) {
			int slot = 4 - this.units[i].formationSlot;
			if (slot >= 0) {
				slotIndices[slot] = i;
				found++;
			}
		}

		for (int i = 0; i < 5; i++) {
			int unitIndex = slotIndices[i];
			this.slots[i].init(i, this.units[unitIndex], this.rows[unitIndex], this.team, this);
		}
	}

	public final void resetFormation() {
		Vector3 vec = ResourceManager.newVector();
		Vehicle sel = SeasonData.getBallOwner();
		if (sel == null)
			sel = SeasonData.getLastCarrier();
		if (sel != null) {
			vec.copyFrom(sel.getPosition());
			Vehicle selected = sel;
			if (sel.side == this.team) {
				Vehicle selectedCopy = sel;
				int bodyId = sel.slot;
				int insertIndex = 0;
				for (int slot = 0; slot < 5; ++slot) {
					if (this.order[slot] == bodyId) {
						insertIndex = slot;
						break;
					}
				}

				for (int index = 0; index < 5; ++index) {
					if (SeasonData.getSpotZone(index, this.targetId) == this.targetId) {
						if (index != insertIndex) {
							int[] arr = this.order;
							arr[index] ^= this.order[insertIndex];
							arr[insertIndex] ^= this.order[index];
							arr[index] ^= this.order[insertIndex];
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
				vehicle.squad.applyMove(idx, target);
				if (vehicle.aiState != 10)
					vehicle.setTargetPoint(target.x, target.z);
				ResourceManager.freeVector(target);
			}
		}

		ResourceManager.freeVector(vec);
	}

	public final void applyMove(int actionFlags, Vector3 velocity) {
		SeasonData.getFormationPoint(actionFlags, this.targetId, velocity);
		if (!this.isMirrored())
			velocity.x = -velocity.x;
		
		if (SeasonData.getBallOwner() != null) {
			Vehicle player = SeasonData.getBallOwner();
			Vector3 tmp = ResourceManager.newVector();
			tmp.setDifference(velocity, player.getPosition());
			if (tmp.lengthSquared() < 608851) {
				tmp.normalize();
				tmp.scale(199754);
				velocity.setSum(tmp, player.getPosition());
			}
			
			ResourceManager.freeVector(tmp);
		}
	}

	public final void readState(DataInputStream input) throws IOException {
		input.readInt();
		input.readInt();
		
		for (int i = 0; i < 5; ++i)
			this.slots[i].readState(input);

		for (int i = 0; i < 16; ++i)
			SeasonData.readRow(this.rows[i], input);

		this.morale = input.readInt();
		this.remaining = input.readInt();
		this.teamId = input.readInt();
		this.team = input.readInt();
		this.extra = input.readInt();
		this.flags = input.readInt();
		this.targetId = input.readInt();
		this.pendingId = input.readInt();
		this.offsetX = input.readByte();
		this.offsetY = input.readByte();
		this.offsetZ = input.readByte();
		int slot;
		for (slot = 0; slot < 5; ++slot)
			this.order[slot] = input.readInt();

		for (slot = 0; slot < 5; ++slot) {
			int playerId = input.readInt();
			
			Vehicle slotVehicle;
			if ((slotVehicle = this.slots[slot]).tuning.id != playerId) {
				int rosterIdx = -1;
				
				for (int j = 0; j < this.unitCount; ++j) {
					if (this.units[j].id == playerId) {
						rosterIdx = j;
						break;
					}
				}

				Vehicle v;
				this.slots[slot].init((v = this.slots[slot]).slot, this.units[rosterIdx], this.rows[rosterIdx], this.team, this);
			}
		}
	}

	public final void writeState(DataOutputStream output) throws IOException {
		output.writeInt(-1430580684);
		output.writeInt(13);
		
		for (int i = 0; i < 5; ++i)
			this.slots[i].writeState(output);

		for (int i = 0; i < 16; ++i)
			SeasonData.writeRow(this.rows[i], output);

		output.writeInt(this.morale);
		output.writeInt(this.remaining);
		output.writeInt(this.teamId);
		output.writeInt(this.team);
		output.writeInt(this.extra);
		output.writeInt(this.flags);
		output.writeInt(this.targetId);
		output.writeInt(this.pendingId);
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

	public final Tuning findUnit(int unitId) {
		for (int i = 0; i < this.unitCount; ++i) {
			if (this.units[i].id == unitId)
				return this.units[i];
		}

		return null;
	}

	public final void fillSlotIds(final short[] output) {
		for (int i = 0; i < 5; ++i) {
			Vehicle vehicle = this.slots[i];
			output[i] = (short) vehicle.tuning.id;
		}

	}

	public final void fillBenchIds(final short[] output) {
		int idx = 0;
		
		for (int i = 0; i < this.unitCount; ++i) {
			boolean onField = true;
			
			for (int j = 0; j < 5; ++j) {
				Vehicle vehicle;
				if ((vehicle = this.slots[j]).tuning.id == this.units[i].id) {
					onField = false;
					break;
				}
			}

			if (onField)
				output[idx++] = (short) this.units[i].id;
		}

		while (idx < 11)
			output[idx++] = -1;
	}

	public final boolean isMirrored() {
		return ResourceManager.testBit(this.flags, 1);
	}

	public final int[] copyRow(int slot, int[] target) {
		System.arraycopy(this.rows[slot], 0, target, 0, 18);
		return target;
	}

	public final boolean isLocked() {
		return ResourceManager.testBit(this.flags, 3);
	}

	public final void callTimeout(boolean decrementCounter) {
		if (decrementCounter)
			--this.remaining;
	}
}
