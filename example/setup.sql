-- The shop's products
CREATE TABLE product (
	id INT PRIMARY KEY,
	name VARCHAR(40),
	price DECIMAL(8, 2)
);
INSERT INTO product VALUES (1, 'Pencil', 0.80);
INSERT INTO product VALUES (2, 'Notebook', 2.50); INSERT INTO product VALUES (3, 'Eraser', 0.45);
