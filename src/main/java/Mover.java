/**
 * Bounces one mover diagonally through interior cells, one step per move call, treating cells
 * whose value is exactly 16 or 18 as walls; it keeps bit 8 set on its current cell so flagCell can
 * detect a hit on the trail.
 */
class Mover
{
  private int dx;
  private int dy;
  int x;
  int y;

  Mover(int x, int y, int dx, int dy)
  {
    this.dx = dx;
    this.dy = dy;
    this.x = x;
    this.y = y;

    // Visualize mover
    MinesweeperCanvas.flagCell(x, y);
  }

  void move()
  {
    // Remove from actual position
    MinesweeperCanvas.unflagCell(x, y);

    int nx = x + dx;
    int ny = y + dy;
    boolean found = false;

    if(MinesweeperCanvas.cells[nx][y] == 16 || MinesweeperCanvas.cells[nx][y] == 18) 
    {
      dx = -dx;
      nx = x;
      found = true;

    }
    if(MinesweeperCanvas.cells[x][ny] == 16 || MinesweeperCanvas.cells[x][ny] == 18) 
    {
      dy = -dy;
      ny = y;
      found = true;
    }
    // Only a corner hit reverses both directions.
    if(!found && (MinesweeperCanvas.cells[nx][ny] == 16 || MinesweeperCanvas.cells[nx][ny] == 18))
    {
      dy = -dy;
      ny = y;
      dx = -dx;
      nx = x;
    }
    x = nx;
    y = ny;

    // Visualize position
    MinesweeperCanvas.flagCell(x, y);
  }
}
