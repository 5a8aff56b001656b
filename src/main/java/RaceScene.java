/*
 * Runs the cell chains of one race scene through a GameScreen held in a static field.
 * buildTrackPath turns a path's four-int segment records into a dense list of route points, and
 * assignCellKinds fills that path's cells with kinds. Positions along a path are 16.16 fixed-point
 * values: the high half is a route segment index and the low half is the fraction towards the next
 * point, and swapCells, drawCells and renderPlayer all read positions this way. renderPlayer moves
 * the avatar along or between paths from input, and on confirm it marks two adjacent cells for a
 * swap that swapCells then animates one frame per call. The constructor must run before any static
 * method, because all of them dereference state.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceScene implements FrameTable {

	/**
	 * Assigned by the constructor, so the most recently built RaceScene decides which GameScreen
	 * every static method uses.
	 */
	public static GameScreen state;

	public RaceScene(GameScreen gs) {
		state = gs;
	}

	/**
	 * Rotates the two cells in swapCellA and swapCellB half a turn around a shared point until
	 * they have traded places, then commits the trade, one frame per call. Example: a cell nearest
	 * the 90-degree point gets wobble 100 and grow 280. It is then placed at 100, 120, up to 260
	 * over nine calls, and the ninth call ends the swap when A's wobble reaches 280.
	 */
	public static void swapCells() {
		int basePathX = 0;
		int basePathY = 0;
		int angle = 0;
		int absDx[] = new int[36];
		int absDy[] = new int[36];
		int collisionPosition;
		int baseX, baseY;
		int collisionX, collisionY;
		int path = state.currentPath;

		// route point in the middle of the current cell
		collisionPosition = state.cellPos[path][state.swapCellA[path]]
				+ (state.cellSpacing >> 1);
		// The cellPos of cell A plus half a spacing is a 16.16 position whose high half picks the
		// segment's start point (two ints per point) and whose low half interpolates towards the
		// next point. Example: 0x30000 + 0x8000 lies halfway between route points 3 and 4.
		baseX = state.routePoints[path][(collisionPosition >> 16) * 2];
		baseY = state.routePoints[path][(collisionPosition >> 16) * 2 + 1];
		collisionX = baseX
				+ ((state.routePoints[path][((collisionPosition >> 16) + 1) * 2] - baseX)
						* (collisionPosition & 65535) >> 16);
		collisionY = baseY
				+ ((state.routePoints[path][((collisionPosition >> 16) + 1) * 2 + 1] - baseY)
						* (collisionPosition & 65535) >> 16);
		// These copies are taken before this call moves the cells, and on the final call they
		// become the cells' resting positions.
		state.swapAX = state.cellX[path][state.swapCellA[path]];
		state.swapAY = state.cellY[path][state.swapCellA[path]];
		state.swapBX = state.cellX[path][state.swapCellB[path]];
		state.swapBY = state.cellY[path][state.swapCellB[path]];
		for (int i = 0; i < 2; i++) {
			int ballId;
			if (i == 0)
				ballId = state.swapCellA[path];
			else
				ballId = state.swapCellB[path];
			// Phase 1 marks the first frame for this cell. The 36 candidates are points on a
			// circle around the collision point at 10-degree steps, with a radius of the table
			// value divided by 704.
			if (state.cellPhase[path][ballId] == 1) {
				for (angle = 0; angle < 360; angle += 10) {
					absDx[angle / 10] = state.cellX[path][ballId]
							- (collisionX + state.cosTable[angle] / 704);
					absDy[angle / 10] = state.cellY[path][ballId]
							- (collisionY + state.sinTable[angle] / 704);
					if (absDx[angle / 10] < 0)
						absDx[angle / 10] = -absDx[angle / 10];
					if (absDy[angle / 10] < 0)
						absDy[angle / 10] = -absDy[angle / 10];
				}
				basePathX = 50;
				basePathY = 50;
				// A candidate wins only if both axis distances are no greater than the best so
				// far, starting at 50, so a later angle wins a tie; if none qualifies, cellWobble
				// keeps its previous value.
				for (int k = 0; k < 36; k++)
					if (absDx[k] <= basePathX && absDy[k] <= basePathY) {
						basePathX = absDx[k];
						basePathY = absDy[k];
						state.cellWobble[path][ballId] = k * 10;
					}
				// The cell starts one step past the nearest angle, and grow holds the opposite
				// angle where the half turn ends; both stay in 0..359 so the table lookups remain
				// in range.
				state.cellWobble[path][ballId] += 10;
				if (state.cellWobble[path][ballId] >= 360)
					state.cellWobble[path][ballId] -= 360;
				state.cellGrow[path][ballId] = state.cellWobble[path][ballId]
						+ 180;
				if (state.cellGrow[path][ballId] >= 360)
					state.cellGrow[path][ballId] -= 360;
				state.cellPhase[path][ballId] = 2;
			} else {
				if (ballId == state.swapCellA[path]) {
					basePathX = state.swapBX;
					basePathY = state.swapBY;
				}
				if (ballId == state.swapCellB[path]) {
					basePathX = state.swapAX;
					basePathY = state.swapAY;
				}
				for (angle = 0; angle < 360; angle += 10) {
					absDx[angle / 10] = basePathX
							- (collisionX + state.cosTable[angle] / 704);
					absDy[angle / 10] = basePathY
							- (collisionY + state.sinTable[angle] / 704);
					if (absDx[angle / 10] < 0)
						absDx[angle / 10] = -absDx[angle / 10];
					if (absDy[angle / 10] < 0)
						absDy[angle / 10] = -absDy[angle / 10];
				}
			}
			// Any nonzero phase places the cell at its current angle and then advances it 20
			// degrees with wrap; since wobble and grow are both multiples of 10 within 0..359, A
			// meets its grow angle after exactly nine advances.
			if (state.cellPhase[path][ballId] > 0) {
				state.cellX[path][ballId] = collisionX
						+ state.cosTable[state.cellWobble[path][ballId]]
						/ 704;
				state.cellY[path][ballId] = collisionY
						+ state.sinTable[state.cellWobble[path][ballId]]
						/ 704;
				state.cellWobble[path][ballId] += 20;
				if (state.cellWobble[path][ballId] >= 360)
					state.cellWobble[path][ballId] -= 360;
				// Only cell A's angle ends the swap, and the return comes before B is moved in
				// that call. The saved kinds are exchanged, phases cleared, and swapActive cleared
				// so renderPlayer can start another swap.
				if (ballId == state.swapCellA[path]
						&& state.cellWobble[path][ballId] == state.cellGrow[path][ballId]) {
					state.cellPhase[path][state.swapCellA[path]] = 0;
					state.cellPhase[path][state.swapCellB[path]] = 0;
					state.cellKind[path][state.swapCellA[path]] = state.swapKindB[path];
					state.cellKind[path][state.swapCellB[path]] = state.swapKindA[path];
					state.cellX[path][state.swapCellA[path]] = state.swapAX;
					state.cellY[path][state.swapCellA[path]] = state.swapAY;
					state.cellX[path][state.swapCellB[path]] = state.swapBX;
					state.cellY[path][state.swapCellB[path]] = state.swapBY;
					state.swapActive = false;
					state.comboReset = 1;
					return;
				}
			}
		}
	}

	/**
	 * Draws each cell whose cellPrevPos lies within one spacing of its path's entry and exit, and
	 * counts kind-0 cells. Each frame box is four ints (source x, source y, width, height);
	 * drawing the whole cells image at (x - sourceX, y - sourceY) under a w by h clip shows just
	 * that frame, centred on the cell plus the camera offset.
	 */
	public static void drawCells(Graphics g) {
		// The counters are rebuilt on every call from the kinds met in the loop below.
		state.cellsLeft = 0;
		state.targetsLeft[0] = 0;
		state.targetsLeft[1] = 0;
		for (int p = 0; p < state.pathCount; p++)
			for (int i = 0; i < state.cellCount[p]; i++) {
				// frameBoxesB holds 16 ints per kind (four frames of four ints), and the frame is
				// chosen by the top two bits of the 12-bit seed. Example: kind 2 and seed 3000
				// give 3000 >> 10 = 2, so the index is 32 + 8 = 40.
				int renderIndex = (state.cellKind[p][i] << 4)
						+ ((state.cellSeed[p][i] >> 10) << 2);
				if (state.cellKind[p][i] == 0) {
					state.cellsLeft++;
					state.targetsLeft[p]++;
				}
				if (state.cellPrevPos[p][i] <= state.pathExit[p]
						+ state.cellSpacing
						&& state.cellPrevPos[p][i] >= state.pathEntry[p]
								- state.cellSpacing) {
					// routeCounts counts ints, two per point, so (routeCounts >> 1) - 1 is the
					// last point's index; a cell whose segment has reached it is not drawn, but
					// its seed still advances.
					if (state.cellPos[p][i] >> 16 >= (state.routeCounts[p] >> 1) - 1) {
						state.cellSeed[p][i] += state.cellScale[p][i];
						state.cellSeed[p][i] &= 4095;
					} else {
						int noteTy = 0;
						int noteBy = 0;
						int bombTy = 0;
						int bombBy = 0;
						// obstacleData is read ten ints at a time, i.e. two consecutive five-int
						// entries (type, path, x, y, position) as appended by buildTrackPath. A
						// pair applies when it is on this path and the cell lies between the first
						// entry's position and the second's plus two spacings; if several pairs
						// match, the last one found sets the band.
						for (int j = 0; j < state.obstacleDataSize; j += 10)
							if (p == state.obstacleData[j + 1]
									&& state.cellPos[p][i] >= state.obstacleData[j + 4]
									&& state.cellPos[p][i] <= state.obstacleData[j + 9]
											+ (state.cellSpacing << 1)) {
								// Types 34 and 35 give a vertical band between the two entries' y
								// values, ordered so noteTy is the smaller; types 27 and 28 give a
								// horizontal band from the x values, with offsets that differ when
								// the order is reversed.
								if (state.obstacleData[j] == 34
										|| state.obstacleData[j] == 35) {
									noteTy = state.obstacleData[j + 3];
									noteBy = state.obstacleData[j + 8];
									if (noteTy > noteBy) {
										noteTy = state.obstacleData[j + 8];
										noteBy = state.obstacleData[j + 3];
									}
								}
								if (state.obstacleData[j] == 27
										|| state.obstacleData[j] == 28) {
									bombTy = state.obstacleData[j + 2] + 18;
									bombBy = state.obstacleData[j + 7] + 2;
									if (bombTy > bombBy) {
										bombTy = state.obstacleData[j + 7] + 23;
										bombBy = state.obstacleData[j + 2] + 2;
									}
								}
							} // if
						boolean hasNote = false;
						boolean hasBomb = false;
						// A band counts only when its start is positive, and it is then moved into
						// screen space with the same camera offset the cells use.
						if (noteTy > 0) {
							noteTy += state.cameraY;
							noteBy += state.cameraY;
							hasNote = true;
						}
						if (bombTy > 0) {
							bombTy += state.cameraX;
							bombBy += state.cameraX;
							hasBomb = true;
						}
						// A blinking cell uses frameBoxesA, whose frame changes every two blink
						// ticks: blink 1 or 2 gives offset 0, and blink 3 or 4 gives offset 4.
						if (state.cellBlink[p][i] > 0) {
							int t = ((state.cellBlink[p][i]) - 1) / 2 << 2;
							int x = (state.cellX[p][i]) - frameBoxesA[t + 2]
									/ 2 + state.cameraX;
							int y = (state.cellY[p][i]) - frameBoxesA[t + 3]
									/ 2 + state.cameraY;
							int w = frameBoxesA[t + 2];
							int h = frameBoxesA[t + 3];
							// Each setClip replaces the previous one, so only the last before
							// drawImage counts. A cell reaching noteBy shows only its part below
							// noteBy, one reaching only noteTy shows its part above noteTy, and
							// one wholly above or below is drawn whole. Example: y 100, h 16,
							// noteTy 110, noteBy 130 clips to rows 100 to 109.
							if (hasNote) {
								if (y + h >= noteTy) {
									h -= y + h - noteTy;
									if (h < 0)
										h = 0;
									g.setClip(x, y, w, h);
								} else
									g.setClip(x, y, w, h);
								h = frameBoxesA[t + 3];
								if (y + h >= noteBy && y < noteBy) {
									h = y + h - noteBy;
									if (h > frameBoxesA[t + 3])
										h = frameBoxesA[t + 3];
									g.setClip(x, noteBy, w, h);
								}
								if (y >= noteBy)
									g.setClip(x, y, w, h);
							} else
								g.setClip(x, y, w, h);
							g.drawImage(state.cellsImage, x - frameBoxesA[t], y
									- frameBoxesA[t + 1], 0);
						} else {
							int x = (state.cellX[p][i])
									- frameBoxesB[renderIndex + 2] / 2
									+ state.cameraX;
							int y = (state.cellY[p][i])
									- frameBoxesB[renderIndex + 3] / 2
									+ state.cameraY;
							int w = frameBoxesB[renderIndex + 2];
							int h = frameBoxesB[renderIndex + 3];
							if (hasNote) {
								if (y + h >= noteTy) {
									h -= y + h - noteTy;
									if (h < 0)
										h = 0;
									g.setClip(x, y, w, h);
								} else
									g.setClip(x, y, w, h);
								h = frameBoxesB[renderIndex + 3];
								if (y + h >= noteBy && y < noteBy) {
									h = y + h - noteBy;
									if (h > frameBoxesB[renderIndex + 3])
										h = frameBoxesB[renderIndex + 3];
									g.setClip(x, noteBy, w, h);
								}
								if (y >= noteBy)
									g.setClip(x, y, w, h);
							} else if (hasBomb) {
								// This horizontal version of the note clipping runs only when no
								// note band matched, and it cuts away the part of the cell between
								// bombTy and bombBy in x under the same last-clip-wins rule.
								if (x + w >= bombTy) {
									w -= x + w - bombTy;
									if (w < 0)
										w = 0;
									g.setClip(x, y, w, h);
								} else
									g.setClip(x, y, w, h);
								w = frameBoxesB[renderIndex + 2];
								if (x + w >= bombBy && x < bombBy) {
									w = x + w - bombBy;
									if (w > frameBoxesB[renderIndex + 2])
										w = frameBoxesB[renderIndex + 2];
									g.setClip(bombBy, y, w, h);
								}
								if (x >= bombBy)
									g.setClip(x, y, w, h);
							} else
								g.setClip(x, y, w, h);
							g.drawImage(state.cellsImage, x
									- frameBoxesB[renderIndex], y
									- frameBoxesB[renderIndex + 1], 0);
						}
						// The seed grows by cellScale every frame and is masked to 12 bits, so it
						// wraps from 4095 to 0 and the four animation frames cycle.
						state.cellSeed[p][i] += state.cellScale[p][i];
						state.cellSeed[p][i] &= 4095;
					} // else
				} // if
			} // for . for
		// The clip is restored to the full 132 by 176 area, so later drawing is not limited to the
		// last cell's box.
		g.setClip(0, 0, 132, 176);
	}

	/**
	 * Runs one frame of avatar movement and input while bannerKind is at most 1; with bannerKind 1
	 * only the movement runs. Riding between the ends of the cell chain carries the avatar with
	 * the path speed and pulls it to the centre of playerCell. The chain spans from the last
	 * cell's cellPrevPos up to cell 0's, so playerCell 0 means ahead of the chain and cellCount
	 * means behind it.
	 */
	public final void renderPlayer(Graphics g) {
		int ax = 0;
		int ay = 0;
		int path = state.currentPath;
		if (state.bannerKind <= 0 || state.bannerKind == 1) {
			ax = state.avatarX;
			ay = state.avatarY;
			state.tapBlocked = false;
			int nz = state.closestDistance;
			// switchProgress is a 16.16 fraction stepped by 8192, so the avatar is drawn at 0/8 to
			// 7/8 of the way. On the eighth call it snaps to the target, moves to switchPath at
			// switchPos and skips the rest of the frame.
			if (state.pathSwitch >= 0) {
				state.avatarX = state.switchFromX;
				state.avatarY = state.switchFromY;
				int nd = state.switchProgress & 65535;
				state.avatarX += ((state.switchToX - state.avatarX) * nd) >> 16;
				state.avatarY += ((state.switchToY - state.avatarY) * nd) >> 16;
				state.switchProgress += 8192;
				if (state.switchProgress >= 65536) {
					state.pathSwitch = -1;
					state.avatarX = state.switchToX;
					state.avatarY = state.switchToY;
					state.currentPath = state.switchPath;
					state.closestDistance = state.switchPos;
					state.tapBlocked = false;
					if (GameScreen.keyControls == 1)
						state.heldDirection = 0;
					return;
				}
			} else if (nz < state.mapLimit << 16 && nz >= 0) {
				int nd = nz & 65535;
				int nm = nz >> 16;
				int nm_x = state.routePoints[path][nm * 2];
				int nm_y = state.routePoints[path][nm * 2 + 1];
				int nxt_x = nm_x + ((state.routePoints[path][(nm + 1) * 2] - nm_x)
						* nd >> 16);
				int nxt_y = nm_y + ((state.routePoints[path][(nm + 1) * 2 + 1] - nm_y)
						* nd >> 16);
				state.avatarX = nxt_x;
				state.avatarY = nxt_y;
				state.updateObstacles();
				// This call may set pathSwitch and the switch endpoints, which the branch above
				// then plays out on the next call.
				findNearestWaypoint(nxt_x, nxt_y);
				if (state.heldDirection > 0) {
					state.tapHandled = false;
				}
				// Riding applies only while the position, widened by half a spacing each way, lies
				// between the last cell and cell 0 and no direction is held.
				if (state.closestDistance - (state.cellSpacing >> 1) < state.cellPrevPos[path][0]
						+ (state.cellSpacing >> 1)
						&& state.closestDistance + (state.cellSpacing >> 1) >= state.cellPrevPos[path][state.cellCount[path] - 1]
								- (state.cellSpacing >> 1)
						&& state.heldDirection == 0) {
					if (state.closestDistance > state.cellPrevPos[path][1]
							+ (state.cellSpacing >> 1))
						state.playerCell = 1;
					// The chain carries the avatar forward by speed times speedFactor unless it is
					// at the exit or a popup is up. The boost share, speedBoost percent of the
					// same product, is added in every case.
					if ((state.closestDistance < state.pathExit[state.currentPath])
							&& (state.popupKind == 0)) {
						state.closestDistance += state.speed[path]
								* state.speedFactor[path];
					}
					state.closestDistance += ((state.speed[path]
							* state.speedFactor[path] * state.speedBoost[path]) / 100);
					if (!state.tapBlocked) {
						// Finds the cell whose region, half a spacing either side of cellPrevPos
						// minus a margin of 100, holds the position; riding backwards
						// (rideDirection 2) targets the next index. Cell 0 is never tested, so
						// playerCell falls back to 1.
						for (int i = 1; i < state.cellCount[path]; i++) {
							if (state.closestDistance >= state.cellPrevPos[path][i]
									- (state.cellSpacing >> 1)
									+ 100
									&& state.closestDistance <= state.cellPrevPos[path][i]
											+ (state.cellSpacing >> 1) - 100) {
								if (state.rideDirection == 1 || state.rideDirection == 0)
									state.playerCell = i;
								if (state.rideDirection == 2)
									state.playerCell = i + 1;
								break;
							}
						} // for
						if (state.playerCell == 0) {
							state.playerCell = 1;
						}
					} // if
					state.tapHandled = true;
					if (state.closestDistance >= state.pathExit[state.currentPath]
							|| state.popupKind != 0) {
						state.tapHandled = false;
						state.playerCell = 0;
					}
					state.tapBlocked = false;
					if (state.playerCell > 0
							&& state.playerCell < state.cellCount[path]) {
						// Pulls the position toward the cell centre (cellPrevPos plus half a
						// spacing) by defaultSpeed from either side, clamping at the centre and
						// ending any ride. Example: centre 100000, position 100500, step 2000
						// gives 98500, so it is set to 100000 and rideDirection becomes 0.
						// tapBlocked stays set while pulling, which skips the cell search on the
						// next frame.
						if (state.closestDistance > state.cellPrevPos[path][state.playerCell]
								+ (state.cellSpacing >> 1)) {
							state.tapBlocked = true;
							state.closestDistance -= state.defaultSpeed;
							if (state.closestDistance < state.cellPrevPos[path][state.playerCell]
									+ (state.cellSpacing >> 1)) {
								state.closestDistance = state.cellPrevPos[path][state.playerCell]
										+ (state.cellSpacing >> 1);
								state.rideDirection = 0;
							}
						}
						if (state.closestDistance < state.cellPrevPos[path][state.playerCell]
								+ (state.cellSpacing >> 1)) {
							state.tapBlocked = true;
							state.closestDistance += state.defaultSpeed;
							if (state.closestDistance > state.cellPrevPos[path][state.playerCell]
									+ (state.cellSpacing >> 1)) {
								state.closestDistance = state.cellPrevPos[path][state.playerCell]
										+ (state.cellSpacing >> 1);
								state.rideDirection = 0;
							}
						} // if
						state.updateObstacles();
					} // if
					if (state.rideDirection > 0
							&& (state.playerCell == state.cellCount[path] || state.playerCell == 0)) {
						state.rideDirection = 0;
					} // if
				} // if
				else {
					// Off the chain or with a direction held, the ride state is cleared. The
					// avatar is marked ahead of cell 0 or behind the last cell once it is clear of
					// it by a full spacing.
					state.tapHandled = false;
					state.rideDirection = 0;
					state.tapBlocked = false;
					if (state.closestDistance - (state.cellSpacing >> 1) >= state.cellPrevPos[path][0]
							+ (state.cellSpacing >> 1)) {
						state.playerCell = 0;
					}
					if (state.closestDistance + (state.cellSpacing >> 1) < state.cellPrevPos[path][state.cellCount[path] - 1]
							- (state.cellSpacing >> 1)) {
						state.playerCell = state.cellCount[path];
					}
				}

				// Clamps to the entry and exit, then recomputes the avatar point from the final
				// position so drawing matches this frame's movement.
				if (state.closestDistance > state.pathExit[state.currentPath]) {
					state.closestDistance = state.pathExit[state.currentPath];
					state.tapHandled = false;
					state.playerCell = 0;
				}
				if (state.closestDistance < state.pathEntry[state.currentPath]) {
					state.closestDistance = state.pathEntry[state.currentPath];
				}
				nz = state.closestDistance;
				nd = nz & 65535;
				nm = nz >> 16;
				nm_x = state.routePoints[path][nm * 2];
				nm_y = state.routePoints[path][nm * 2 + 1];
				nxt_x = nm_x + ((state.routePoints[path][(nm + 1) * 2] - nm_x)
						* nd >> 16);
				nxt_y = nm_y + ((state.routePoints[path][(nm + 1) * 2 + 1] - nm_y)
						* nd >> 16);
				state.avatarX = nxt_x;
				state.avatarY = nxt_y;
			}
			// bannerKind 1 stops here, so movement continues but no input is read.
			if (state.bannerKind > 0) {
				return;
			}
			// hr is the routePoints index of the current segment's start x; the next point at hr +
			// 2 and the previous at hr - 2 give the forward and backward directions tested when
			// keyControls is 0.
			int hr = state.closestDistance >> 16 << 1;
			if (state.heldDirection == 1
					|| (GameScreen.keyControls == 1 && state.leftKey && state.heldDirection == 0)
					|| (GameScreen.keyControls == 0 && state.heldDirection == 0 && state
							.isDirectionPressed(
									state.routePoints[state.currentPath][hr],
									state.routePoints[state.currentPath][hr + 1],
									state.routePoints[state.currentPath][hr + 2],
									state.routePoints[state.currentPath][hr + 3],
									75))) {
				// The forward move adds defaultSpeed plus the same path-speed terms as riding and
				// is clamped at the exit. heldDirection keeps the move going on later frames until
				// keyCode returns to 0.
				state.rideDirection = 1;
				if (state.closestDistance < state.pathExit[state.currentPath]) {
					state.closestDistance += state.defaultSpeed;
					state.closestDistance += state.speed[state.currentPath]
							* state.speedFactor[state.currentPath];
					state.closestDistance += (state.speed[state.currentPath]
							* state.speedFactor[state.currentPath] * state.speedBoost[state.currentPath]) / 100;
					if (state.closestDistance > state.pathExit[state.currentPath])
						state.closestDistance = state.pathExit[state.currentPath];
					// defaultSpeed doubles only once boostDelay has counted down to 0. boostDelay
					// is reset to 30 whenever input stops, so doubling starts after about 30
					// frames of holding.
					if (state.boostDelay == 0L) {
						state.defaultSpeed = state.defaultSpeedRef << 1;
					}
				}
				state.inputConsumed = 1;
				state.heldDirection = 1;
				state.tapBlocked = false;
			}

			if (state.heldDirection == 2
					|| (GameScreen.keyControls == 1 && state.rightKey && state.heldDirection == 0)
					|| (GameScreen.keyControls == 0 && state.heldDirection == 0 && state
							.isDirectionPressed(
									state.routePoints[state.currentPath][hr],
									state.routePoints[state.currentPath][hr + 1],
									state.routePoints[state.currentPath][hr - 2],
									state.routePoints[state.currentPath][hr - 1],
									75))) {
				// The backward move takes away defaultSpeed but adds the path-speed terms as in
				// the forward case, and it is clamped at the entry.
				state.rideDirection = 2;
				if (state.closestDistance > state.pathEntry[state.currentPath]) {
					state.closestDistance -= state.defaultSpeed;
					state.closestDistance += state.speed[state.currentPath]
							* state.speedFactor[state.currentPath];
					state.closestDistance += (state.speed[state.currentPath]
							* state.speedFactor[state.currentPath] * state.speedBoost[state.currentPath]) / 100;
					if (state.closestDistance < state.pathEntry[state.currentPath])
						state.closestDistance = state.pathEntry[state.currentPath];
					if (state.boostDelay == 0L)
						state.defaultSpeed = state.defaultSpeedRef << 1;
				}
				state.inputConsumed = 1;
				state.heldDirection = 2;
				state.tapBlocked = false;
			}
			// With no key down, a boosted speed coasts while coastFrames lasts and tapHandled is
			// false, then returns to defaultSpeedRef and rearms the 30-frame delay. A key held at
			// boosted speed refills coastFrames to 10.
			if (state.keyCode == 0) {
				if (state.coastFrames > 0 && !state.tapHandled) {
					state.coastFrames--;
				} else {
					state.defaultSpeed = state.defaultSpeedRef;
					state.boostDelay = 30L;
					state.coastFrames = 0;
				}
			} else if (state.defaultSpeed != state.defaultSpeedRef) {
				state.coastFrames = 10;
			}
			if (state.boostDelay > 0L) {
				state.boostDelay--;
			}
			// Releasing all keys clears the held direction and switchKeyHeld, so the next press is
			// read afresh and a key-mode path switch can trigger again.
			if (state.keyCode == 0) {
				if (state.heldDirection > 0) {
					state.tapBlocked = false;
				}
				state.inputConsumed = 0;
				state.heldDirection = 0;
				state.switchKeyHeld = 0;
			}

			// A swap needs confirm while nothing else is in progress: no obstacle block, popup,
			// swap, match, path switch, ride or consumed input. playerCell must lie between 1 and
			// cellCount - 1 so that it and the cell before it both exist.
			if (state.confirmKey && state.obstacleBlocked < 0
					&& state.popupKind == 0 && (!state.swapActive)
					&& state.playerCell > 0
					&& state.playerCell < state.cellCount[path]
					&& state.rideDirection == 0 && state.inputConsumed == 0
					&& state.matchState[0] == 0 && state.matchState[1] == 0
					&& state.pathSwitch == -1) {
				// Phase 1 on both cells, the two indices and the saved kinds are what swapCells
				// reads to run and finish the exchange.
				state.cellPhase[path][state.playerCell] = 1;
				state.cellPhase[path][state.playerCell - 1] = 1;
				state.swapCellA[path] = state.playerCell;
				state.swapCellB[path] = state.playerCell - 1;
				state.swapKindA[path] = state.cellKind[path][state.swapCellA[path]];
				state.swapKindB[path] = state.cellKind[path][state.swapCellB[path]];
				state.swapActive = true;
				state.playEffect(-1);
			}
			g.setColor(16777215);
			state.angleBetween(ax, ay, state.avatarX, state.avatarY);
		}
	}

	// Finds a waypoint of the current path close to (x, y) and prepares the
	// switch to its paired waypoint; returns the paired index or -1.
	private static int findNearestWaypoint(int x, int y) {
		int wpIndex = 0;
		// linkTargets holds two ints per waypoint (path, then the routePoints index of its x),
		// grouped in fours that form a linked pair; the first waypoint on the current path within
		// distance 1000 is used. Example: i 4 has (4 & 3) == 0, so its partner is 6, while i 6
		// pairs back to 4.
		for (int i = 0; i < state.linkCount; i += 2) {
			// Hint 7 is requested at the waypoint being examined while no popup is showing and the
			// hint is unshown.
			if (state.popupKind == 0 && state.hintShown[7] == 0) {
				state.requestPopup(7,
						state.routePoints[state.linkTargets[i]][state.linkTargets[i + 1]],
						state.routePoints[state.linkTargets[i]][state.linkTargets[i + 1] + 1]);
			}
			if (state.linkTargets[i] == state.currentPath
					&& state.distance(x, y,
							state.routePoints[state.linkTargets[i]][state.linkTargets[i + 1]],
							state.routePoints[state.linkTargets[i]][state.linkTargets[i + 1] + 1]) < 1000) {
				state.switchFromX = state.routePoints[state.linkTargets[i]][state.linkTargets[i + 1]];
				state.switchFromY = state.routePoints[state.linkTargets[i]][state.linkTargets[i + 1] + 1];
				if ((i & 3) == 0)
					wpIndex = i + 2;
				else
					wpIndex = i - 2;
				state.switchToX = state.routePoints[state.linkTargets[wpIndex]][state.linkTargets[wpIndex + 1]];
				state.switchToY = state.routePoints[state.linkTargets[wpIndex]][state.linkTargets[wpIndex + 1] + 1];
				state.switchPath = state.linkTargets[wpIndex];
				// The target's int index becomes a point index and then a 16.16 position at that
				// point; for example, index 10 gives point 5 and position 5 << 16.
				state.switchPos = (state.linkTargets[wpIndex + 1] >> 1) * 65536;
				state.switchProgress = 0;
				// When keyControls is 0, the switch starts if the direction from source to target
				// is pressed; otherwise up or down starts it once, and switchKeyHeld blocks
				// repeats. Either way the avatar snaps to the source, and pathSwitch 0 makes
				// renderPlayer play the transition.
				if (GameScreen.keyControls == 0) {
					if (state.heldDirection == 0
							&& state.isDirectionPressed(state.switchFromX,
									state.switchFromY, state.switchToX, state.switchToY, 45)) {
						state.avatarX = state.switchFromX;
						state.avatarY = state.switchFromY;
						state.pathSwitch = 0;
					}
				} else if (state.heldDirection == 0
						&& (state.upKey || state.downKey)
						&& state.switchKeyHeld == 0) {
					state.avatarX = state.switchFromX;
					state.avatarY = state.switchFromY;
					state.pathSwitch = 0;
					state.switchKeyHeld = 1;
				}
				// The partner index is returned whether or not a switch was started.
				return wpIndex;
			} // if
		} // for
		return -1;
	}

	// Assigns the cell colours of a path
	public static void assignCellKinds(int path) {
		// Kind 0 cells are the ones drawCells counts as left; the passes below limit how many
		// survive.
		int[] kindSequence = { 1, 2, 3, 0, 2, 1, 2, 3, 1, 2, 0, 2, 3, 1, 2, 3,
				4, 0, 2, 3, 4, 0, 1, 2, 1, 0, 2, 3, 4, 0, 2, 1 };
		int zerosSeen = 0;
		// zeroQuota counts how often a running total, starting at a random value and growing by
		// baseCells per cell, passes 100. Example: start 0, baseCells 25 and 20 cells give 5. The
		// 64 / zeroQuota < 5 test undoes any step past 12, capping the quota there.
		int paceAcc = state.randomInt(99);
		int zeroQuota = 0;
		for (int k = 0; k < state.cellCount[path]; k++) {
			paceAcc += state.baseCells[path];
			if (paceAcc >= 100) {
				paceAcc -= 100;
				zeroQuota++;
				if (64 / zeroQuota < 5)
					zeroQuota--;
			}
		}

		// Kinds are copied from kindSequence from a random start, wrapping by rankLimit, which is
		// the cell count capped at 32.
		int rankIndex = state.randomInt(31);
		int rankLimit;
		rankLimit = state.cellCount[path];
		if (rankLimit > 32)
			rankLimit = 32;

		for (int k = 0; k < state.cellCount[path]; k++) {
			state.cellKind[path][k] = kindSequence[rankIndex];
			rankIndex++;
			if (rankIndex >= rankLimit) {
				rankIndex -= rankLimit;
			}
		}

		// Kind-0 cells are kept until zerosSeen reaches zeroQuota, and each one kept adds to
		// totalCells; later ones become kind 1. Example: quota 3 keeps the first two zeros, and
		// quota 0 keeps none.
		int slot = 0;
		for (int k = 0; k < state.cellCount[path]; k++) {
			if (state.cellKind[path][slot] == 0) {
				zerosSeen++;
				if (zerosSeen >= zeroQuota) {
					state.cellKind[path][slot] = 1;
				} else {
					state.totalCells++;
				}
			}
			slot++;
			if (slot >= state.cellCount[path]) {
				slot -= state.cellCount[path];
			}
		}

		// Kinds 1 to 4 are rotated by a random shift and wrapped back into 1..4, while kind 0 is
		// left alone; for example, kind 3 with shift 2 gives 5 and then 1.
		int colorShift = state.randomInt(3);
		for (int k = 0; k < state.cellCount[path]; k++) {
			if (state.cellKind[path][k] != 0) {
				if (state.cellKind[path][k] < 5) {
					state.cellKind[path][k] = state.cellKind[path][k]
							+ colorShift;
					if (state.cellKind[path][k] > 4)
						state.cellKind[path][k] -= 4;
				}
			}
		}
		// If the first roll is 0, a kind-1 cell becomes kind 5, or kind 6 when the second roll is
		// also 0. specialCount is 1 after the first change and is incremented only while it is 0,
		// so at most one cell per call changes.
		int specialCount = 0;
		for (int k = 0; k < state.cellCount[path]; k++) {
			if (state.cellKind[path][k] == 1) {
				if (state.randomInt(7) == 0 && specialCount == 0) {
					state.cellKind[path][k] = 5;
					if (state.randomInt(3) == 0) {
						state.cellKind[path][k] = 6;
					}
					specialCount++;
					if (specialCount == 2)
						specialCount = 0;
				}
			}
		}
	}

	// Builds the route points of a path from its segment data
	public static void buildTrackPath(int path) {
		// pTmp holds marker records of types 36 to 39 at four ints each, so 32 ints fit eight
		// markers.
		int[] pTmp = new int[32];
		int total = 0;
		int markerLen = 0;
		// cachedPath is a scratch list of control points (x then y) for up to two paths, created
		// on demand and released at the end of every call.
		if (state.cachedPath == null)
			state.cachedPath = new int[2][256 * 2];
		// Segments are four-int records (type, then three values), and nothing is built unless the
		// path has more than four ints.
		if (state.segmentCount[path] > 4) {
			state.pathOffsets[path] = 0;
			total = state.segmentCount[path];
			markerLen = 0;
			// Marker records are copied both to pTmp and to the shared linkData, which keeps
			// growing from path to path.
			for (int i = 0; i < total; i += 4)
				if (state.segments[path][i] >= 36
						&& state.segments[path][i] <= 39) {
					pTmp[markerLen] = state.segments[path][i];
					pTmp[markerLen + 1] = state.segments[path][i + 1];
					pTmp[markerLen + 2] = state.segments[path][i + 2];
					pTmp[markerLen + 3] = state.segments[path][i + 3];
					markerLen += 4;
					state.linkData[state.linkDataSize] = state.segments[path][i];
					state.linkData[state.linkDataSize + 1] = state.segments[path][i + 1];
					state.linkData[state.linkDataSize + 2] = state.segments[path][i + 2];
					state.linkData[state.linkDataSize + 3] = state.segments[path][i + 3];
					state.linkDataSize += 4;
				} // for
			// Marker records are shifted out by moving later ints down four places, then the saved
			// copies are written back after the remaining total ints.
			for (int i = 0; i < markerLen; i += 4) {
				for (int k = 0; k < total; k += 4)
					if (state.segments[path][k] >= 36
							&& state.segments[path][k] <= 39) {
						for (int m = k; m < total - 4; m++)
							state.segments[path][m] = state.segments[path][m + 4];
					} // if
			} // for
			total -= markerLen;
			for (int k = 0; k < markerLen; k++) {
				state.segments[path][total + k] = pTmp[k];
			}

			// Obstacle records of types 27, 28, 34 and 35 become five-int entries: type, path, x,
			// y and position 0, with type 28 moving x by -13 and type 35 moving y by +13. The loop
			// stops four ints short, so the last record is not scanned.
			for (int k = 0; k < total - 4; k += 4) {
				if (state.segments[path][k] == 35
						|| state.segments[path][k] == 34
						|| state.segments[path][k] == 27
						|| state.segments[path][k] == 28) {
					state.obstacleData[state.obstacleDataSize] = state.segments[path][k];
					state.obstacleData[state.obstacleDataSize + 1] = path;
					if (state.segments[path][k] == 28)
						state.obstacleData[state.obstacleDataSize + 2] = state.segments[path][k + 1] - 13;
					else
						state.obstacleData[state.obstacleDataSize + 2] = state.segments[path][k + 1];
					if (state.segments[path][k] == 35)
						state.obstacleData[state.obstacleDataSize + 3] = state.segments[path][k + 2] + 13;
					else
						state.obstacleData[state.obstacleDataSize + 3] = state.segments[path][k + 2];
					state.obstacleData[state.obstacleDataSize + 4] = 0;
					state.obstacleDataSize += 5;
				}
			}
			// selectRouteSegment fills pointX/Y, midA, from, midB and to for each pair of
			// consecutive records. The list gets the start point once, midA and from for every
			// pair, and midB and to after the last pair, all counted in ints by pathOffsets.
			for (int k = 0; k < total - 4; k += 4) {
				state.selectRouteSegment(path, k, k + 4);
				if (k == 0) {
					state.cachedPath[path][state.pathOffsets[path]] = state.pointX;
					state.cachedPath[path][state.pathOffsets[path] + 1] = state.pointY;
					state.pathOffsets[path] += 2;
				}
				state.cachedPath[path][state.pathOffsets[path]] = state.midAX;
				state.cachedPath[path][state.pathOffsets[path] + 1] = state.midAY;
				state.pathOffsets[path] += 2;

				state.cachedPath[path][state.pathOffsets[path]] = state.fromX;
				state.cachedPath[path][state.pathOffsets[path] + 1] = state.fromY;
				state.pathOffsets[path] += 2;
				if (k == total - 8) {
					state.cachedPath[path][state.pathOffsets[path]] = state.midBX;
					state.cachedPath[path][state.pathOffsets[path] + 1] = state.midBY;
					state.pathOffsets[path] += 2;

					state.cachedPath[path][state.pathOffsets[path]] = state.toX;
					state.cachedPath[path][state.pathOffsets[path] + 1] = state.toY;
					state.pathOffsets[path] += 2;
					break;
				}
			}

			// An extra end point is placed past the last one along the direction from the point
			// before it, at the table value >> 6, and written twice; the sampling below ends on
			// reaching it.
			state.pointX = state.cachedPath[path][state.pathOffsets[path] - 4];
			state.pointY = state.cachedPath[path][state.pathOffsets[path] - 3];
			int angle = state
					.angleBetween(
							state.pointX,
							state.pointY,
							state.cachedPath[path][state.pathOffsets[path] - 2],
							state.cachedPath[path][state.pathOffsets[path] - 1]);
			// Each angleBetween result is shifted by -90 degrees and wrapped into 0..359 before
			// indexing cosTable and sinTable.
			angle -= 90;
			if (angle < 0)
				angle += 360;
			state.pointX += state.cosTable[angle] >> 6;
			state.pointY += state.sinTable[angle] >> 6;
			state.cachedPath[path][state.pathOffsets[path]] = state.pointX;
			state.cachedPath[path][state.pathOffsets[path] + 1] = state.pointY;
			state.pathOffsets[path] += 2;
			state.cachedPath[path][state.pathOffsets[path]] = state.pointX;
			state.cachedPath[path][state.pathOffsets[path] + 1] = state.pointY;
			state.pathOffsets[path] += 2;
			angle = state.angleBetween(state.cachedPath[path][2],
					state.cachedPath[path][3], state.cachedPath[path][0],
					state.cachedPath[path][1]);
			angle -= 90;
			if (angle < 0)
				angle += 360;
			// The walk starts before the first point, backed off along the line from point 1 to
			// point 0 by the table value >> 5, in coordinates scaled by 4096. The addition binds
			// before << 12, so the offset is scaled too.
			state.pointX = state.cachedPath[path][0]
					+ (state.cosTable[angle] >> 5) << 12;
			state.pointY = state.cachedPath[path][1]
					+ (state.sinTable[angle] >> 5) << 12;
			// a route point is stored every eighth step
			int sampleStep = 0;
			int pointIndex = 0;
			// Each step moves one table vector toward the current target point, re-aiming every
			// step, and the target advances when the rounded distance is 0. The walk ends at the
			// extended end point, or earlier so that routePoints keeps room for the final point.
			for (state.routeCounts[path] = 0; pointIndex < state.pathOffsets[path] - 4
					&& state.routeCounts[path] < state.routePoints[path].length - 2;) {
				if (sampleStep == 0) {
					state.routePoints[path][state.routeCounts[path]] = state.pointX >> 12;
					state.routePoints[path][state.routeCounts[path] + 1] = state.pointY >> 12;
					state.routeCounts[path] += 2;
				}
				angle = state
						.angleBetween(state.pointX >> 12, state.pointY >> 12,
								state.cachedPath[path][pointIndex + 2],
								state.cachedPath[path][pointIndex + 3]);
				angle -= 90;
				if (angle < 0)
					angle += 360;
				state.pointX += state.cosTable[angle];
				state.pointY += state.sinTable[angle];
				int remaining = state.distance(state.pointX >> 12,
						state.pointY >> 12, state.cachedPath[path][pointIndex + 2],
						state.cachedPath[path][pointIndex + 3]);
				sampleStep++;
				sampleStep &= 7;
				if (remaining == 0) {
					pointIndex += 2;
				}
			}

			// The point where the walk stopped is always stored last, so routeCounts ends even and
			// at least 2.
			state.routePoints[path][state.routeCounts[path]] = state.pointX >> 12;
			state.routePoints[path][state.routeCounts[path] + 1] = state.pointY >> 12;
			state.routeCounts[path] += 2;
		}
		// The scratch buffer is released even when the path was too short to build.
		state.cachedPath = null;
	}
}
